/*
 * Plays single-player games through the UI. Main's selectors and START open GameActSP, and a test
 * then drives its game view with touches. For the 2D view it gives the surface a bitmap holder and
 * taps in table units scaled to pixels. For the GL view it calls the renderer directly with a
 * recording GL proxy. Game threads, the bot and the draw threads run alongside the test, so every
 * check after an action goes through waitUntil or a table listener. act and scale are shared by
 * the helpers, and @After stops the game and its drawing so no thread outlives a test.
 */
package com.zallevia.pool.gameview;

import static com.zallevia.pool.Steps.hold;
import static com.zallevia.pool.Steps.open;
import static com.zallevia.pool.Steps.tap;
import static com.zallevia.pool.Steps.text;
import static com.zallevia.pool.Steps.touch;
import static com.zallevia.pool.Steps.waitForStart;
import static com.zallevia.pool.Steps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.zallevia.game.Ball;
import com.zallevia.game.Ball.BallType;
import com.zallevia.game.Game;
import com.zallevia.game.GameMove;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.game.TableListener;
import com.zallevia.lib.Vect;
import com.zallevia.log.BallImages;
import com.zallevia.mpclient.GameType;
import com.zallevia.pool.Main;
import com.zallevia.pool.R;
import com.zallevia.pool.Steps;
import com.zallevia.pool.gl.TableRenderer;
import com.zallevia.pool.highscore.PersonalScoreStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Single-player games as a user plays them: Main's panel, START, GameActSP with the table view,
 * placing the white, aiming by tapping the table, holding SHOOT, the physics, the rules' verdict on
 * screen, the bot's turn, spin, the win dialog; and the GL table view driven through its renderer
 * with a GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameTest {

    private GameActSP act;
    /**
     * Pixels per table unit, set once the view is known; tapTable multiplies table coordinates by
     * it.
     */
    private float scale;

    @After
    public void stopThreads() {
        // Skipped when a test failed before the game started.
        if (act != null && act.game != null) {
            act.game.destroy();
            act.gameView.stopDrawing();
        }
    }

    private void tapTable(View table, float x, float y) {
        tap(table, x * scale, y * scale);
    }

    /** Main: SINGLE PLAYER, the selectors stepped right as given, START; returns GameActSP. */
    private GameActSP startFromMain(int type, int players, int strength) throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.btn_menu_sp).performClick();
        // Each pair is a selector and how often its right arrow is clicked. For example, (0, 1, 2)
        // keeps the first game type, steps players once and strength twice, which the bot test
        // sees as SP_BOT with strength 3.
        int[][] steps = {{R.id.sel_menu_gametype, type}, {R.id.sel_menu_plyer, players}, {R.id.sel_menu_botstrength, strength}};
        for (int[] s : steps)
            for (int i = 0; i < s[1]; i++)
                main.findViewById(s[0]).findViewById(R.id.img_menu_selector_next).performClick();
        main.findViewById(R.id.btn_menu_sp_start).performClick();
        act = open(main, GameActSP.class);
        return act;
    }

    /** The 2D view gets its surface; its first frames load the bitmaps and attach the game. */
    private TableView surface2d() throws Exception {
        final TableView table = (TableView) act.gameView;
        scale = table.tableShortSide / 34.3f;
        // Handing over a surface starts the redraw thread that loads the bitmaps and attaches the
        // game.
        table.surfaceCreated(new Steps.BitmapHolder());
        final ImageView shoot = act.findViewById(R.id.img_shoot);
        // placing the white enables the place button once the game is attached to the screen
        waitUntil("game attached", () -> {
            tapTable(table, 17.15f, 52f);
            return resId(shoot) == R.drawable.btn_placewhite;
        });
        return table;
    }

    private static void usePrefs2d() {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_mp", 0).edit()
                .putBoolean("graphics_advanced", false).commit();
    }

    private Ball ball(BallType bt) {
        // Returns the first ball of that type and fails the test if there is none.
        for (Ball b : act.game.getTable().balls)
            if (b.bt == bt)
                return b;
        throw new AssertionError(bt);
    }

    /** Puts the ball 3.5 up-right of the bottom-left pocket on the 45-degree line into it. */
    private void spotForCornerPot(BallType bt) {
        ball(bt).setMidPos(new Vect(6.2f, 55.2f));
    }

    /** Places the white behind the spotted ball, confirms the place, taps the ball to aim at it. */
    private void placeAndAimAtCornerBall(TableView table, Vect target) throws Exception {
        // This tap moves the white, as the assertion checks, to a spot behind the spotted ball.
        tapTable(table, 10.44f, 50.96f);
        assertEquals(10.44f, act.game.getTable().whiteBall.getMidPos().x, 1e-3);
        // Tapping SHOOT while placing confirms the place and switches the table to AIM.
        tap(act.findViewById(R.id.img_shoot), 1, 1);
        assertEquals(TableStatus.AIM, act.game.getTable().status);
        // While aiming, a tap on the table points the aim at that spot.
        tapTable(table, target.x, target.y);
    }

    /**
     * Holds SHOOT for the given time, releases, and waits until the balls have stopped and the
     * screen has had the new status (table listeners hear it in the order they were added).
     */
    private void shoot(long holdMs) throws Exception {
        // Atomic, because the listener runs on the game's thread while the test polls from its
        // own.
        final AtomicBoolean stopped = new AtomicBoolean();
        // Added before the shot so it cannot miss the end of MOTION; it stays registered for the
        // rest of the game.
        act.game.getTable().addListener(new TableListener() {
            public void onUpdate() {}
            public void onBallPocketed(Ball b) {}
            public void onStatusChanged(TableStatus status, TableStatus old) {
                if (old == TableStatus.MOTION && status != TableStatus.MOTION)
                    stopped.set(true);
            }
        });
        hold(act.findViewById(R.id.img_shoot), holdMs);
        waitUntil("the balls to stop", stopped::get);
    }

    @Test
    public void eightBallPotKeepsTheTurnAndShowsThePocketedBall() throws Exception {
        usePrefs2d();
        startFromMain(0, 0, 0);
        // With no selector moved, the game is two players at 8 ball.
        assertEquals(GameType.SP_TWO_PLAYERS, act.game.gameType);
        assertEquals(Game.BillardType.BALL8, act.game.billardType);
        TableView table = surface2d();
        spotForCornerPot(BallType.B3);
        placeAndAimAtCornerBall(table, ball(BallType.B3).getMidPos());
        shoot(700);

        Game game = act.game;
        // Potting a ball keeps player 1 at the table and assigns them the group of the potted 3.
        assertTrue(ball(BallType.B3).isPocketed());
        assertEquals(TableStatus.AIM, game.getTable().status);
        assertSame(game.player1, game.getCurrentPlayer());
        assertEquals(Game.Team.FULL, game.player1.mTeam);
        assertEquals("Player 1", act.bottomMsgText.getText().toString());
        // the pocket view shows the own group: the 3 as pocketed, the 1 still on the table
        assertEquals(BallImages.getNoShadowBallDrawable(BallType.B3),
                resId(act.findViewById(R.id.img_pocketview_2)));
        assertEquals(R.drawable.balls_noshad0017,
                resId(act.findViewById(R.id.img_pocketview_0)));
    }

    @Test
    public void nineBallFoulGivesTheOtherPlayerBallInHand() throws Exception {
        usePrefs2d();
        startFromMain(1, 0, 0);
        // One step right on the game-type selector gives 9 ball.
        assertEquals(Game.BillardType.BALL9, act.game.billardType);
        TableView table = surface2d();
        // the 2 is hit first while the 1 is still in the rack
        spotForCornerPot(BallType.B2);
        placeAndAimAtCornerBall(table, ball(BallType.B2).getMidPos());
        shoot(700);

        Game game = act.game;
        // Hitting the 2 first is a foul: the turn passes and the top message tells the player to
        // place the white.
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());
        assertEquals(act.getString(R.string.game_foul_placewhite), act.topMsgText.getText().toString());
        assertEquals("Player 2", act.bottomMsgText.getText().toString());
        // player 2 may now place the white anywhere on the table
        tapTable(table, 17.15f, 40f);
        // The tap's y becomes the white's y, so the white can go anywhere on the table.
        assertEquals(40f, game.getTable().whiteBall.getMidPos().y, 1e-3);
    }

    @Test
    public void makeFifteenBlackTooEarlyLosesAndTheWinDialogKeepsTheScore() throws Exception {
        usePrefs2d();
        startFromMain(2, 0, 0);
        // Two steps right gives Make 15, which is a one-player game even with the players selector
        // untouched.
        assertEquals(Game.BillardType.MAKE15, act.game.billardType);
        assertEquals(GameType.SP_ONE_PLAYER, act.game.gameType);
        TableView table = surface2d();
        spotForCornerPot(BallType.B8);
        placeAndAimAtCornerBall(table, ball(BallType.B8).getMidPos());
        shoot(700);

        Game game = act.game;
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player2, game.getTable().getPlayer());
        Intent win = waitForStart(act, WinDialog.class);
        WinDialog dialog = Robolectric.buildActivity(WinDialog.class, win).setup().get();
        assertEquals(act.getString(R.string.game_lose), text(dialog, R.id.txt_sp_submit_win));
        // The pattern accepts only 0:00 to 0:09, i.e. a game well under ten minutes.
        assertTrue(text(dialog, R.id.txt_windialog_duration).matches("0:0\\d min\\."));
        assertEquals(String.valueOf(game.player1.mScore), text(dialog, R.id.txt_windialog_score));
        // The lost game leaves a negative score, and that score is what the dialog shows.
        assertTrue(game.player1.mScore < 0);
        assertEquals("1", text(dialog, R.id.txt_windialog_strikes));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_submit).getVisibility());

        Context ctx = RuntimeEnvironment.getApplication();
        // Asking for up to 30 entries returns just this one game, stored under Make 15 with player
        // 1's score.
        PersonalScoreStore.ScoreEntry[] top = new PersonalScoreStore(ctx, Game.BillardType.MAKE15).topScores(30);
        assertEquals(1, top.length);
        assertEquals(game.player1.mScore, top[0].score);
        assertEquals(1, ctx.getSharedPreferences("prefs_mp", 0).getInt("count_games", 0));
        // a lost game earns no win achievements
        SharedPreferences achieved = ctx.getSharedPreferences("pref_achieve", 0);
        assertFalse(achieved.getBoolean("GAME_WIN_10MIN", false));
        assertFalse(achieved.getBoolean("GAME_STRIKES_6", false));

        // RETURN closes the dialog and the game
        dialog.findViewById(R.id.btn_return).performClick();
        assertTrue(dialog.isFinishing());
        // Feeding the dialog's result back to GameActSP makes it finish too.
        shadowOf(act).receiveResult(win, Activity.RESULT_OK, null);
        assertTrue(act.isFinishing());
    }

    private static int resId(ImageView v) {
        // Compares images by the resource id their drawable was created from, not by pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void againstTheBotWithSpinAdAndBack() throws Exception {
        usePrefs2d();
        startFromMain(0, 1, 2);
        Game game = act.game;
        assertEquals(GameType.SP_BOT, game.gameType);
        assertEquals(3, game.player2.mBotStrength);
        ViewGroup adBar = act.findViewById(R.id.lay_game_ad_btm);
        // The bottom bar's first child is the ad.
        assertTrue(adBar.getChildAt(0) instanceof AdView);
        TableView table = surface2d();
        // Confirms the white where surface2d placed it, so the table is in aim state before spin
        // is set.
        tap(act.findViewById(R.id.img_shoot), 1, 1);

        // the spin ball opens SpinAct; what it sets there comes back by broadcast
        View spinBall = act.findViewById(R.id.img_spinview);
        // A DOWN alone on the spin ball is enough to queue SpinAct.
        touch(spinBall, MotionEvent.ACTION_DOWN, 1, 1);
        SpinAct spinAct = open(act, SpinAct.class);
        SpinImageView spinView = spinAct.findViewById(R.id.img_spinview);
        float w = spinView.getWidth(), h = spinView.getHeight();
        assertTrue(w > 0);
        // Taps a quarter-width right of centre, which must give a spin x above 0.5.
        tap(spinView, w / 2 + w / 4, h / 2);
        float spinX = spinView.spinX;
        assertTrue(spinX > 0.5f);
        spinAct.findViewById(R.id.btn_spin_close).performClick();
        // Delivers the broadcast that carries the spin back to the game.
        shadowOf(Looper.getMainLooper()).idle();

        // a soft shot away from the rack hits nothing: a foul, and the bot's turn
        tapTable(table, 17.15f, 60f);
        // A 150 ms hold is meant to give a shot too soft to reach the rack.
        shoot(150);
        GameMove.ShotMove mine = null;
        // Keeps the last ShotMove in history, which is the player's shot; its sourceId is -5,
        // while the bot's moves carry -10.
        for (GameMove m : game.history)
            if (m instanceof GameMove.ShotMove)
                mine = (GameMove.ShotMove) m;
        assertEquals(-5L, mine.sourceId);
        // ShotMove keeps (aim x, aim y, power, spin x, spin y) in x, y, dx, dy, spin
        assertEquals(spinX, mine.dy, 0.001f);
        assertEquals(0f, mine.spin, 0.001f);
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());
        assertEquals("Bot" + act.getString(R.string.game_turn_opponent), act.topMsgText.getText().toString());

        // the bot places the white and shoots
        waitUntil("the bot's shot", () -> game.player2.mStrikes == 1);
        boolean placed = false;
        for (GameMove m : game.history)
            placed |= m instanceof GameMove.PowerMove && ((GameMove.PowerMove) m).sourceId == -10L;
        assertTrue(placed);
        assertEquals(-10L, ((GameMove.ShotMove) game.history.lastElement()).sourceId);

        // BACK asks first; Leave ends the game
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(act.isFinishing());
        // btn_positive is the Leave button of the confirmation dialog.
        ask.findViewById(com.zallevia.mpclient.R.id.btn_positive).performClick();
        assertTrue(act.isFinishing());
        int moves = game.history.size();
        // After leaving, a further move is ignored and history does not grow.
        game.makeMove(new Vect(0, -1), 1f, new Vect(0, 0));
        assertEquals(moves, game.history.size());
    }

    /** The surface changes after its creation, then goes: its destruction waits for the new draw thread. */
    @Test
    public void surfaceDestroyedAfterAChangeStopsTheDrawThread() throws Exception {
        usePrefs2d();
        startFromMain(0, 0, 0);
        TableView table = (TableView) act.gameView;
        // Each lock waits 200 ms, so the draw thread is still inside lockCanvas when the surface
        // is destroyed.
        Steps.BitmapHolder slow = new Steps.BitmapHolder() {
            public android.graphics.Canvas lockCanvas(android.graphics.Rect r) {
                try { Thread.sleep(200); } catch (InterruptedException e) { }
                return super.lockCanvas(r);
            }
        };
        table.surfaceCreated(slow);
        // The size change starts a new draw thread, which destruction must then wait for.
        table.surfaceChanged(slow, 0, 400, 720);
        Thread.sleep(50); // the new thread is drawing
        table.surfaceDestroyed(slow);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("TableView-Redraw")) {
                t.join(50);
                assertFalse(t.isAlive());
            }
    }

    @Test
    public void glViewLoadsTexturesDrawsTheBallsAndTheMenuSwitchesTo2d() throws Exception {
        startFromMain(0, 0, 0);
        com.zallevia.pool.gl.TableView glView = (com.zallevia.pool.gl.TableView) act.gameView;
        final List<Object[]> calls = new CopyOnWriteArrayList<>();
        // Texture and buffer names count up from 1, so none is 0.
        final int[] ids = {1};
        // The proxy implements GL11, which extends GL10, and records every call. glGen calls get
        // fresh ids written into the int array at the given offset, or into slot 0 of the
        // IntBuffer. Other calls return false, 0 or null by return type.
        final GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL11.class},
                (proxy, m, args) -> {
                    calls.add(new Object[]{m.getName(), args});
                    if (m.getName().startsWith("glGen") && args[1] instanceof int[])
                        ((int[]) args[1])[(Integer) args[2]] = ids[0]++;
                    if (m.getName().startsWith("glGen") && args[1] instanceof IntBuffer)
                        ((IntBuffer) args[1]).put(0, ids[0]++);
                    return m.getReturnType() == boolean.class ? (Object) false
                            : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        final TableRenderer renderer = glView.getRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 480, 860);
        // five black frames, the prepare frame, then load and the first drawn frame
        for (int i = 0; i < 7; i++)
            renderer.onDrawFrame(gl);
        int textures = 0, ballDraws = 0;
        for (Object[] c : calls) {
            if (c[0].equals("glGenTextures"))
                textures++;
            // Counts glDrawElements calls with more than 6 indices as ball draws; draws of 6 or
            // fewer indices are not counted.
            if (c[0].equals("glDrawElements") && (Integer) ((Object[]) c[1])[1] > 6)
                ballDraws++;
        }
        assertTrue("textures " + textures, textures >= 16 + 5);
        assertEquals(16, ballDraws);

        // the loaded renderer attaches the game: a tap on the GL view places the white
        glView.measure(0, 0);
        scale = glView.getMeasuredWidth() / 34.3f;
        final ImageView shoot = act.findViewById(R.id.img_shoot);
        waitUntil("game attached", () -> {
            tapTable(glView, 20f, 53f);
            return resId(shoot) == R.drawable.btn_placewhite;
        });
        // The tap's y of 53 became the white's y.
        assertEquals(53f, act.game.getTable().whiteBall.getMidPos().y, 1e-3);

        // direct aim: a drag points the aim at the finger, as a unit vector like a tap's
        tap(act.findViewById(R.id.img_shoot), 1, 1);
        glView.setDirectAim(true);
        touch(glView, MotionEvent.ACTION_DOWN, 20f * scale, 40f * scale);
        touch(glView, MotionEvent.ACTION_MOVE, 25f * scale, 40f * scale);
        // The aim stays a unit vector however far the finger moves.
        assertEquals(1f, glView.getAim().length(), 1e-3);

        // the menu's graphics item: the GL view unloads on its GL thread, the 2D view takes over
        final AtomicBoolean switched = new AtomicBoolean();
        // Keeps calling onDrawFrame so that work queued for the GL thread runs while the menu item
        // is handled; the loop only stops after the switch has returned.
        Thread glThread = new Thread(() -> {
            while (!switched.get())
                renderer.onDrawFrame(gl);
        });
        glThread.start();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_graphics));
        switched.set(true);
        // Joining makes every recorded delete call visible before the list is scanned.
        glThread.join();
        boolean deleted = false;
        int buffers = 0;
        for (Object[] c : calls) {
            deleted |= c[0].equals("glDeleteTextures");
            buffers += c[0].equals("glDeleteBuffers") ? 1 : 0;
        }
        assertTrue(deleted);
        assertEquals(4, buffers); // the balls' vertex, normal, texture and index buffers
        assertTrue(act.gameView instanceof TableView);
        // The switch is also saved, so the next game starts in 2D.
        assertFalse(act.getSharedPreferences("prefs_mp", 0).getBoolean("graphics_advanced", true));
        // The 2D view replaces the GL view as the game field's first child.
        assertSame(act.gameView, ((ViewGroup) act.findViewById(R.id.lay_game_field)).getChildAt(0));
    }
}
