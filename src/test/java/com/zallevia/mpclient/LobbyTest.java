package com.zallevia.mpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.dialog.BaseDialog;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.net.GameClient;
import com.zallevia.pool.Main;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.R;
import com.zallevia.pool.highscore.Highscore;
import com.zallevia.standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Connecting from Main to the stand-in server, and the Lobby's jobs, with a second player. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    private GameServer gameServer;
    static final List<GameClient> others = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        gameServer = new GameServer(1);
        System.setProperty("pool.server.host", "127.0.0.1");
        System.setProperty("pool.server.port", String.valueOf(gameServer.start(0)));
    }

    @After
    public void stopAll() {
        MPServer own = ((PoolContext) RuntimeEnvironment.getApplication()).getServer();
        if (own != null) {
            own.end();
        }
        for (GameClient c : others) {
            c.end();
        }
        others.clear();
        gameServer.stop();
    }

    /** Idles the main looper until cond holds (network replies arrive on other threads). */
    static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity act started of the given class (others, such as the tutorial, are skipped). */
    static Intent waitForStart(Activity act, Class<?> cls) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitUntil(cls.getSimpleName() + " started", () -> {
            for (Intent i = shadowOf(act).getNextStartedActivity(); i != null && found[0] == null;
                    i = shadowOf(act).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Main's MULTIPLAYER button: the connect dialog, then the Lobby on the auth answer. */
    static Lobby openLobby() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_mp).performClick();
        return Robolectric.buildActivity(Lobby.class, waitForStart(main, Lobby.class)).setup().get();
    }

    /** A second player: a plain client with a name, in the default room. */
    static GameClient otherPlayer(String key, String name) throws InterruptedException {
        GameClient c = new GameClient(key, false, false);
        others.add(c);
        c.connect();
        waitUntil(name + " logged in", () -> c.getGuid() > 0);
        c.setPlayerName(name);
        c.joinDefaultRoom();
        return c;
    }

    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(textId);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    static ListView playerList(Lobby lobby) {
        return lobby.getSupportFragmentManager().findFragmentById(com.zallevia.mpclient.R.id.frag_players)
                .getView().findViewById(com.zallevia.mpclient.R.id.list);
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void connectingOpensLobbyWithRoomPlayersInfoAndNews() throws Exception {
        Lobby lobby = openLobby();
        otherPlayer("key-bob", "Bob");

        ListView players = playerList(lobby);
        waitUntil("both players listed", () -> rows(players, com.zallevia.mpclient.R.id.txt_listrow_mp_name).size() == 2);
        List<String> names = rows(players, com.zallevia.mpclient.R.id.txt_listrow_mp_name);
        assertTrue(names.toString(), names.contains("Bob") && names.contains("Unnamed"));

        waitUntil("own info", () -> text(lobby, com.zallevia.mpclient.R.id.txt_rating).equals("1000")
                && text(lobby, com.zallevia.mpclient.R.id.txt_rank).equals("1"));
        assertEquals("Unnamed", text(lobby, com.zallevia.mpclient.R.id.txt_name));
        lobby.server.requestServerStatus();
        waitUntil("server stats", () -> text(lobby, com.zallevia.mpclient.R.id.txt_mp_players_online).equals("2"));
        ListView news = lobby.getSupportFragmentManager().findFragmentById(com.zallevia.mpclient.R.id.frag_info).getView()
                .findViewById(com.zallevia.mpclient.R.id.list);
        assertTrue(rows(news, com.zallevia.mpclient.R.id.txt_message).get(0).startsWith("Welcome! Server started"));
    }

    /** The last view of a screen's header (the status chooser in the Lobby, the tab chooser elsewhere). */
    static View lastHeaderItem(FragmentActivity act) {
        ViewGroup header = act.getSupportFragmentManager().findFragmentById(R.id.frag_header).getView()
                .findViewById(com.zallevia.mpclient.R.id.container);
        return header.getChildAt(header.getChildCount() - 1);
    }

    /** Taps a header chooser and picks an entry of its list dialog, as a user would. */
    static void choose(View chooser, int item) {
        chooser.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void statusChangesReachTheOtherPlayer() throws Exception {
        Lobby lobby = openLobby();
        GameClient bob = otherPlayer("key-bob", "Bob");
        long own = lobby.server.getGuid();
        choose(lastHeaderItem(lobby), 2); // do not disturb
        waitUntil("DND at Bob", () -> bob.getPlayers().getStatus(own) == Enums.PlayerStatus.DND);

        ListView players = playerList(lobby);
        waitUntil("Bob listed", () -> rows(players, com.zallevia.mpclient.R.id.txt_listrow_mp_name).contains("Bob"));
        bob.setStatus(Enums.PlayerStatus.AWAY);
        waitUntil("Bob's row shows away", () -> {
            ListAdapter adapter = players.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, players);
                if (((TextView) row.findViewById(com.zallevia.mpclient.R.id.txt_listrow_mp_name)).getText().equals("Bob")) {
                    ImageView icon = row.findViewById(com.zallevia.mpclient.R.id.img_listrow_mp_status);
                    return shadowOf(icon.getDrawable()).getCreatedFromResId() == com.zallevia.mpclient.R.drawable.icon_status_orange;
                }
            }
            return false;
        });
    }

    /** Two players play; the one who leaves loses, so the ranking has three different ratings. */
    @Test
    public void onlineHighscoreListsPlayersByRating() throws Exception {
        GameClient ann = otherPlayer("key-ann", "Ann");
        GameClient ben = otherPlayer("key-ben", "Ben");
        boolean[] started = new boolean[1];
        ann.addGameStartListener(pkg -> started[0] = true);
        ann.joinAutoMatch();
        ben.joinAutoMatch();
        waitUntil("game started", () -> started[0]);
        ann.send("g:leave");
        waitUntil("ratings changed", () -> ann.getPlayers().getScore(ann.getGuid()) < 1000);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_sp).performClick();
        main.findViewById(R.id.btn_menu_sp_hscore).performClick();
        Highscore highscore = Robolectric.buildActivity(Highscore.class, waitForStart(main, Highscore.class)).setup().get();
        choose(lastHeaderItem(highscore), 1); // Online
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = highscore.findViewById(R.id.list_highscore);
        waitUntil("ranking listed", () -> rows(list, com.zallevia.mpclient.R.id.txt_listrow_mp_name).size() == 3);
        assertEquals(List.of("Ben", "Unnamed", "Ann"), rows(list, com.zallevia.mpclient.R.id.txt_listrow_mp_name));
        assertEquals(List.of("1016", "1000", "984"), rows(list, com.zallevia.mpclient.R.id.txt_listrow_mp_points));
    }

    @Test
    public void olderVersionThanTheServersMinimumShowsTheUpdateDialog() throws Exception {
        gameServer.stop();
        gameServer = new GameServer(2);
        System.setProperty("pool.server.port", String.valueOf(gameServer.start(0)));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_mp).performClick();
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && main.getString(R.string.mp_new_version).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals(Lobby.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void lostConnectionShowsTheNetworkLostDialogAndReturnLeaves() throws Exception {
        Lobby lobby = openLobby();
        waitUntil("room joined", () -> !rows(playerList(lobby), com.zallevia.mpclient.R.id.txt_listrow_mp_name).isEmpty());
        gameServer.stop();

        waitUntil("network lost dialog", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.diag_network_lost),
                ((TextView) dialog.findViewById(com.zallevia.mpclient.R.id.text)).getText().toString());
        dialog.findViewById(com.zallevia.mpclient.R.id.btn_negative).performClick();
        assertTrue(lobby.isFinishing());
    }
}
