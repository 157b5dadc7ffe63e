/*
 * Gives the online tests their shared setting: a GameServer on a free port with the app's host and
 * port properties pointed at it, other players as GameClient objects, and helpers that reach the
 * Lobby, the game screens and the screens' lists and choosers. Before each test a new server
 * starts. After it, stopAll ends the game screen's game and drawing, the app's own MPServer, every
 * client in others and, last, the server. Helpers that read lists build each row through the
 * adapter and read one TextView from it, so they need the row layouts to contain that id.
 */
package com.zallevia.mpclient;

import static com.zallevia.pool.Steps.open;
import static com.zallevia.pool.Steps.waitForStart;
import static com.zallevia.pool.Steps.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevia.game.Game;
import com.zallevia.lib.TableStatusPkg;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.activity.lobby.Lobby;
import com.zallevia.mpclient.net.MPServer;
import com.zallevia.net.GameClient;
import com.zallevia.net.GameListener;
import com.zallevia.pool.Main;
import com.zallevia.pool.PoolContext;
import com.zallevia.pool.Steps;
import com.zallevia.pool.gameview.GameAct;
import com.zallevia.pool.gameview.TableView;
import com.zallevia.standin.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The online tests' setting: the stand-in game server on a free loopback port with the app pointed
 * at it, other players as plain clients, and the ways to the online screens. After each test the
 * game screen's threads, the app's connection, the other players and the server are ended.
 */
public abstract class OnlineTestBase {

    /**
     * Not final: a test may stop it and put another server here, which teardown then stops.
     */
    protected GameServer gameServer;
    /**
     * Every client made through otherPlayer, or added by a test, is ended in stopAll.
     */
    protected final List<GameClient> others = new ArrayList<>();
    /** The game screen started by startScreen. */
    private GameAct gameAct;

    @Before
    public void startServer() throws Exception {
        gameServer = new GameServer(1);
        // start(0) lets the system choose a free port and returns it, and the app's connection
        // reads the host and port from these properties.
        System.setProperty("pool.server.host", "127.0.0.1");
        System.setProperty("pool.server.port", String.valueOf(gameServer.start(0)));
    }

    @After
    public void stopAll() {
        // The game screen may never have been started, or may have no game. Otherwise its game and
        // drawing are stopped, so their threads do not run on into the next test.
        if (gameAct != null && gameAct.game != null) {
            gameAct.game.destroy();
            gameAct.gameView.stopDrawing();
        }
        // The app's own connection is held by the application object and may be null if no test
        // screen connected.
        MPServer own = ((PoolContext) RuntimeEnvironment.getApplication()).getServer();
        if (own != null) {
            own.end();
        }
        for (GameClient c : others) {
            c.end();
        }
        // The server is stopped last, after every client has been ended.
        gameServer.stop();
    }

    /** Main's MULTIPLAYER button: the connect dialog, then the Lobby on the auth answer. */
    static Lobby openLobby() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_mp).performClick();
        return open(main, Lobby.class);
    }

    /** A second player: a plain client with a name, in the default room. */
    GameClient otherPlayer(String key, String name) throws InterruptedException {
        GameClient c = new GameClient(key, false, false);
        others.add(c);
        c.connect();
        // The name is set and the room joined only once a positive guid shows the login went
        // through.
        waitUntil(name + " logged in", () -> c.getGuid() > 0);
        c.setPlayerName(name);
        c.joinDefaultRoom();
        return c;
    }

    /** What a plain client's game callbacks received: moves as "<kind>:<values>", the last table status. */
    static class Heard implements GameListener {
        /**
         * Callbacks come on the client's thread, so the list is thread-safe and the status is
         * volatile for the test thread's polls.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile TableStatusPkg status;
        public void onAim(float x, float y) { got.add("aim:" + x + ":" + y); }
        public void onConnectionLost(long id) {}
        public void onTeamChanged(long id, Game.Team team) {}
        public void onTurnChanged(long id) {}
        public void onTableStatus(TableStatusPkg s) { status = s; }
        /**
         * Spin is not recorded; "m:" carries dir.x, dir.y and power.
         */
        public void onMove(Vect dir, float power, Vect spin) { got.add("m:" + dir.x + ":" + dir.y + ":" + power); }
        public void onWhitePos(Vect v) { got.add("pw:" + v.x + ":" + v.y); }
        public void onKicked() {}
        public void onAborted() {}
    }

    /**
     * Two other players meet by automatch; once both tables are loaded, the one to break places the
     * white and plays a soft shot down the table, then the loser leaves, so the winner wins.
     */
    static void playedGame(GameClient winner, GameClient loser) throws InterruptedException {
        GameStartPkg[] start = new GameStartPkg[1];
        Heard heard = new Heard();
        // The listener keeps the package and returns true, because the package is non-null.
        winner.addGameStartListener(pkg -> (start[0] = pkg) != null);
        loser.addGameListener(heard);
        winner.joinAutoMatch();
        loser.joinAutoMatch();
        waitUntil("game started", () -> start[0] != null);
        winner.send("g:lf");
        loser.send("g:lf");
        waitUntil("break", () -> heard.status != null);
        // mPlayerFirstTurn decides who breaks. Only the loser has a Heard, so he hears the
        // winner's shot.
        GameClient breaker = start[0].mPlayerFirstTurn == winner.getGuid() ? winner : loser;
        // 17.15 is half of the 34.3 units of the short side, so the white is placed in the middle
        // of it.
        breaker.sendWhitePos(new Vect(17.15f, 52f));
        breaker.send("g:m:0.0:1.0:0.1:0.0:0.0");
        // When the loser breaks, his own Heard never hears his shot, so the wait ends at once.
        waitUntil("shot made", () -> breaker == loser || heard.got.stream().anyMatch(m -> m.startsWith("m:")));
        loser.send("g:leave");
        // The winner's own score rising above 1000 shows that the server has applied the result.
        waitUntil("ratings changed", () -> winner.getPlayers().getScore(winner.getGuid()) > 1000);
    }

    /** Builds the started game screen (2D table) and gives its table a surface, so the table gets ready. */
    <T extends GameAct> T startScreen(Activity from, Class<T> cls) throws Exception {
        // Advanced graphics off makes the screen use the 2D table, which the TableView cast below
        // needs.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_mp", 0).edit()
                .putBoolean("graphics_advanced", false).commit();
        // waitForStart supplies the intent the launching screen started, so the new activity gets
        // its extras.
        T screen = Robolectric.buildActivity(cls, waitForStart(from, cls)).setup().get();
        gameAct = screen;
        ((TableView) screen.gameView).surfaceCreated(new Steps.BitmapHolder());
        return screen;
    }

    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(textId);
            texts.add(t.getText().toString());
        }
        return texts;
    }

    static ListView playerList(Lobby lobby) {
        return lobby.getSupportFragmentManager().findFragmentById(R.id.frag_players).getView().findViewById(R.id.list);
    }

    /** Waits until the PLAYERS tab lists the name; returns its row. */
    static int playerRow(Lobby lobby, String name) throws InterruptedException {
        ListView players = playerList(lobby);
        waitUntil(name + " listed", () -> rows(players, R.id.txt_listrow_mp_name).contains(name));
        return rows(players, R.id.txt_listrow_mp_name).indexOf(name);
    }

    static void longPress(ListView list, int row) {
        // The long-click listener is called directly, with the row's view and its position, which
        // is also passed as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
    }

    /** A screen's header: icons are inserted at 0, the tab chooser (then the Lobby's status chooser) comes last. */
    static ViewGroup header(FragmentActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.frag_header).getView().findViewById(R.id.container);
    }

    static View lastHeaderItem(FragmentActivity act) {
        ViewGroup header = header(act);
        // The last child is the Lobby's status chooser, or the tab chooser on screens without one.
        return header.getChildAt(header.getChildCount() - 1);
    }

    /** Taps a header chooser and picks an entry of its list dialog, as a user would. */
    static void choose(View chooser, int item) {
        chooser.performClick();
        // Clicks the entry of the list dialog the tap just opened, found as the latest alert
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Picks a Lobby tab (1 tournament, 2 games, 3 chat) through the header's tab chooser; returns its view. */
    static View tab(Lobby lobby, int index, int tagId) {
        ViewGroup header = header(lobby);
        // In the Lobby the status chooser is last, so the tab chooser is the second to last child.
        choose(header.getChildAt(header.getChildCount() - 2), index);
        // Idling applies the fragment change, so the tab's fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return fragView(lobby, tagId);
    }

    static View fragView(FragmentActivity act, int tagId) {
        // The tag is the string resource's value, so tagId must name a tag the screen actually
        // uses.
        return act.getSupportFragmentManager().findFragmentByTag(act.getString(tagId)).getView();
    }
}
