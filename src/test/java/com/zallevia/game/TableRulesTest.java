/*
 * Every test builds a fresh two-player Game through start. The game field then holds it for the
 * ball, round and gone helpers, so a later start call silently replaces the table those helpers
 * act on. The rule tests script one round, then check the table status, whose turn it is, the
 * groups, the scores and the winner that getPlayer reports. The bot test lets a Bot8Ball thread
 * aim and reads its aim through a blocking queue. The physics test runs WorldThread on the test
 * thread and stops it from its own collision callback.
 */
package com.zallevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zallevia.game.Ball.BallType;
import com.zallevia.game.Table.TableStatus;
import com.zallevia.lib.Vect;
import com.zallevia.mpclient.GameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The round resolution of Table (resolveEightBall, resolveNineBall, resolveMake15) as WorldThread
 * feeds it: first cue contact through onFirstContact, pocketed balls through onBallPocketed, then
 * onRoundEnd. And the eight-ball bot's choice of the straightest pot, and WorldThread's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRulesTest {

    /**
     * Replaced by every call to start; all the helpers read it, so they always work on the most
     * recently started table.
     */
    private Game game;

    /**
     * The game id is -1 and the players' ids are -5 and -4. Player 1 is the one asserted to shoot
     * first, and the table is put in AIM before any round is played.
     */
    private Table start(Game.BillardType type, GameType gameType) {
        game = new Game(-1L, gameType, type, new Player(-5L, "Player 1"), new Player(-4L, "Opponent"));
        game.getTable().setStatus(TableStatus.AIM);
        return game.getTable();
    }

    /**
     * Linear search by type. An absent type fails the test with an AssertionError that carries the
     * type.
     */
    private Ball ball(BallType bt) {
        for (Ball b : game.getTable().balls)
            if (b.bt == bt)
                return b;
        throw new AssertionError(bt);
    }

    /** One round: first contact (null for none), the balls pocketed, then the round's end. */
    private void round(BallType first, BallType... pocketed) {
        Table t = game.getTable();
        // Skipping onFirstContact when first is null models a shot that hits nothing, and the
        // rules treat that as a foul.
        if (first != null)
            t.onFirstContact(ball(first));
        for (BallType bt : pocketed)
            t.onBallPocketed(ball(bt));
        t.onRoundEnd();
    }

    /** Balls already gone before the round (not part of this shot). */
    private void gone(BallType... types) {
        // Sets only the ball's pocketed flag and bypasses onBallPocketed, so these balls are off
        // the table without counting as pots in the next round.
        for (BallType bt : types)
            ball(bt).setPocketed(true);
    }

    @Test
    public void eightBallFoulsTurnsAndWinner() {
        // open table: a legal pot keeps the turn and gives the shooter the pocketed ball's group
        Table t = start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
        // B3 ends up in player 1's group, and the assertions show that this group is FULL.
        round(BallType.B3, BallType.B3);
        assertEquals(TableStatus.AIM, t.status);
        assertSame(game.player1, game.getCurrentPlayer());
        assertEquals(Game.Team.FULL, game.player1.mTeam);
        assertEquals(Game.Team.HALF, game.player2.mTeam);

        // pocketing an opponent's ball too passes the turn
        t.pocketedBalls.clear();
        // B1 and B2 are player 1's FULL balls, but B12 belongs to HALF, so the turn still passes
        // to player 2.
        round(BallType.B1, BallType.B2, BallType.B12);
        assertEquals(TableStatus.AIM, t.status);
        assertSame(game.player2, game.getCurrentPlayer());

        // first contact with the opponent's group is a foul: ball in hand for the other player
        t.pocketedBalls.clear();
        int before = game.player2.mScore;
        // Player 2 (HALF) now shoots and first touches B1 from the FULL group.
        round(BallType.B1);
        assertEquals(TableStatus.FOUL, t.status);
        assertSame(game.player1, game.getCurrentPlayer());
        // The foul costs the shooter exactly 15 points.
        assertEquals(before - 15, game.player2.mScore);

        // a pocketed white is a foul and goes back to the spot
        start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
        round(BallType.B5, BallType.WHITE);
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());
        assertFalse(game.getTable().whiteBall.isPocketed());
        // The white's respot position is checked to within 1e-4 on each axis.
        assertEquals(17.15f, game.getTable().whiteBall.getMidPos().x, 1e-4);
        assertEquals(30.7f, game.getTable().whiteBall.getMidPos().y, 1e-4);
        assertNull(game.player1.mTeam);

        // nothing hit: foul
        start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
        round(null);
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());

        // the black on the break (at most one strike in the game) wins
        start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
        // mStrikes set to 1 stands in for the break shot, as the comment above says.
        game.player1.mStrikes = 1;
        round(BallType.B2, BallType.B8);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player1, game.getTable().getPlayer());

        // the black later while the own group is still on the table loses
        start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
        // Strike counts and groups are set by hand to reach the middle of a game without playing
        // it.
        game.player1.mStrikes = 3;
        game.player2.mStrikes = 2;
        game.player1.mTeam = Game.Team.FULL;
        game.player2.mTeam = Game.Team.HALF;
        round(BallType.B2, BallType.B8);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player2, game.getTable().getPlayer());

        // the black after clearing the own group wins, but not on a foul (white pocketed too)
        for (boolean scratch : new boolean[]{false, true}) {
            start(Game.BillardType.BALL8, GameType.SP_TWO_PLAYERS);
            game.player1.mStrikes = 5;
            game.player1.mTeam = Game.Team.FULL;
            game.player2.mTeam = Game.Team.HALF;
            // All seven FULL balls are gone, so player 1's group is cleared before the black is
            // played.
            gone(BallType.B1, BallType.B2, BallType.B3, BallType.B4, BallType.B5, BallType.B6, BallType.B7);
            if (scratch)
                round(BallType.B8, BallType.B8, BallType.WHITE);
            else
                round(BallType.B8, BallType.B8);
            assertEquals(TableStatus.ENDED, game.getTable().status);
            assertSame(scratch ? game.player2 : game.player1, game.getTable().getPlayer());
        }
    }

    @Test
    public void nineBallFoulsTurnsAndWinner() {
        // the lowest ball first and a pot: the shooter stays
        Table t = start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        round(BallType.B1, BallType.B4);
        assertEquals(TableStatus.AIM, t.status);
        assertSame(game.player1, game.getCurrentPlayer());
        // The cast truncates 29 * 0.86f, which is 24.94, to 24.
        assertEquals((int) (29 * 0.86f), game.player1.mScore);

        // the lowest ball first but nothing pocketed: the other player's turn
        start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        round(BallType.B1);
        assertEquals(TableStatus.AIM, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());

        // a higher ball first while the 1 is on the table: foul, even with a pot
        start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        // B1 is still on the table, so touching B3 first is a foul even though B3 drops.
        round(BallType.B3, BallType.B3);
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player2, game.getCurrentPlayer());
        // The foul leaves player 1 at -19, starting from zero.
        assertEquals(-19, game.player1.mScore);

        // once the 1 is gone, the 2 is the legal first contact
        start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        // With B1 gone, B2 is now the lowest ball, so a first contact with it is legal even
        // without a pot.
        gone(BallType.B1);
        round(BallType.B2);
        assertEquals(TableStatus.AIM, game.getTable().status);

        // the 9 on a legal shot wins; on a foul (white pocketed) the opponent wins
        start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        game.player1.mStrikes = 4;
        round(BallType.B1, BallType.B9);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player1, game.getTable().getPlayer());

        start(Game.BillardType.BALL9, GameType.SP_TWO_PLAYERS);
        game.player1.mStrikes = 4;
        round(BallType.B1, BallType.B9, BallType.WHITE);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player2, game.getTable().getPlayer());
        // The white is respotted even when the round ends the game.
        assertFalse(game.getTable().whiteBall.isPocketed());
    }

    @Test
    public void makeFifteenFoulsAndEnd() {
        // a pot: player 1 goes on
        Table t = start(Game.BillardType.MAKE15, GameType.SP_ONE_PLAYER);
        round(BallType.B6, BallType.B6, BallType.B11);
        assertEquals(TableStatus.AIM, t.status);
        assertSame(game.player1, game.getCurrentPlayer());
        // The cast truncates 58 * 0.91f, which is 52.78, to 52.
        assertEquals((int) (58 * 0.91f), game.player1.mScore);

        // the white in a pocket: foul, -100, back on the spot, still player 1
        start(Game.BillardType.MAKE15, GameType.SP_ONE_PLAYER);
        round(BallType.B6, BallType.WHITE);
        assertEquals(TableStatus.FOUL, game.getTable().status);
        assertSame(game.player1, game.getCurrentPlayer());
        assertEquals(-100, game.player1.mScore);
        assertFalse(game.getTable().whiteBall.isPocketed());

        // the black while other balls remain: the rack is lost (player 2 is the winner)
        start(Game.BillardType.MAKE15, GameType.SP_ONE_PLAYER);
        round(BallType.B8, BallType.B8);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player2, game.getTable().getPlayer());

        // the black as the last ball wins
        start(Game.BillardType.MAKE15, GameType.SP_ONE_PLAYER);
        // Leaves only B8 and the white on the table, so B8 is the last ball.
        for (Ball b : game.getTable().balls)
            if (b.bt != BallType.B8 && b.bt != BallType.WHITE)
                b.setPocketed(true);
        round(BallType.B8, BallType.B8);
        assertEquals(TableStatus.ENDED, game.getTable().status);
        assertSame(game.player1, game.getTable().getPlayer());
        // The cast truncates 90 * 0.91f, which is 81.9, to 81.
        assertEquals((int) (90 * 0.91f), game.player1.mScore);
    }

    @Test
    public void eightBallBotTakesTheStraightPotTowardMinusX() throws Exception {
        // Ball 1 at (10, 30.7) in line with the left side pocket, the white to its right: the cut
        // to that pocket is 16 degrees, but its directions lie either side of 180 degrees. Another
        // pocket (top left) is reachable with a 77-degree cut.
        Table t = start(Game.BillardType.BALL8, GameType.SP_BOT);
        for (Ball b : t.balls)
            b.setPocketed(b.bt != BallType.B1 && b.bt != BallType.WHITE && b.bt != BallType.B8);
        ball(BallType.B1).setMidPos(new Vect(10f, 30.7f));
        t.whiteBall.setMidPos(new Vect(20f, 33f));
        ball(BallType.B8).setMidPos(new Vect(28f, 5f));
        // The bot's own player has to be the current player for it to act.
        game.setCurrentPlayer(game.player2);

        // Capacity 1 is enough to hold the first aim. poll waits up to 5 seconds and returns null
        // on timeout, which assertNotNull then reports.
        final ArrayBlockingQueue<Vect> aims = new ArrayBlockingQueue<>(1);
        Bot bot = new Bot8Ball(game, game.player2, t.getActiveBalls(), t.whiteBall, t.eightBall, 3,
                (aim, angle) -> aims.add(aim));
        Vect aim = aims.poll(5, TimeUnit.SECONDS);
        // stopped in its pause after aiming, the bot does not shoot
        bot.requestStop();
        // Waits at most 3 seconds for the bot thread to end before the game is torn down.
        bot.join(3000);
        game.destroy();
        assertNotNull(aim);
        // the white aims at the contact point 2.2 right of ball 1: (12.2, 30.7) - (20, 33)
        assertEquals(-7.8f, aim.x, 0.01f);
        assertEquals(-2.3f, aim.y, 0.01f);
        // An empty history confirms that no shot was recorded while the bot was stopped.
        assertTrue(game.history.isEmpty());
    }

    @Test
    public void ballsBounceOnlyOnContact() {
        // The white moves up: ball 1 lies 0.3 short of contact ahead, ball 2 already overlaps it.
        // The first tick resolves only the overlap (1.7 apart); ball 1 is not bounced 2.5 away.
        Ball white = new Ball(new Vect(0, 0), BallType.WHITE), b1 = new Ball(new Vect(0, 0), BallType.B1),
                b2 = new Ball(new Vect(0, 0), BallType.B2);
        white.setMidPos(new Vect(17f, 30f));
        b1.setMidPos(new Vect(17f, 27.5f));
        b2.setMidPos(new Vect(15.5f, 29.2f));
        white.setInitalVelo(new Vect(0, -12));
        // Single-element arrays let the anonymous listener write to values the test reads
        // afterwards. gap keeps the largest distance among the collisions reported.
        final float[] gap = {0};
        // Holding the thread in an array lets the listener refer to the WorldThread that is being
        // created in the same statement.
        final WorldThread[] world = {null};
        world[0] = new WorldThread(new BallListener() {
            public void onBallPocketed(Ball b) {}
            public void onBallCollision(Ball one, Ball two) {
                gap[0] = Math.max(gap[0], one.getMidPos().distanceTo(two.getMidPos()));
                // Stops the world at the first collision, so run returns on the test thread.
                world[0].requestStop();
            }
            public void onFirstContact(Ball b) {}
            public void onRoundEnd() {}
        }, white, new Ball[]{white, b1, b2}, new LineSegment[0], Table.pocketPositions);
        // run is called directly rather than start, so the simulation runs synchronously on this
        // thread.
        world[0].run();
        // 1.7 is the starting white-to-B2 distance, the square root of 1.5² plus 0.8². Because gap
        // keeps the maximum, a report for white and B1 at 2.5 would push it above 1.7.
        assertEquals(1.7f, gap[0], 0.01f);
    }
}
