/*
 * Runs the table physics on its own thread. Each tick finds the earliest ball-ball, ball-cushion
 * or ball-cushion-endpoint contact within at most one frame, moves every rolling ball up to that
 * moment and resolves the contact. When time has advanced, it then applies pocketing, spin,
 * out-of-table and friction updates and sleeps off the rest of the step. computeNextEvent leaves
 * its result in the shared fields timeStep and collisionPair, which run reads straight after on
 * this thread. The loop ends when no ball is moving or animating into a pocket, or when
 * requestStop is called, and it finishes with onRoundEnd.
 */
package com.zallevia.game;

import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.pool.gl.PocketAnimator;

import java.util.HashMap;

/**
 * This thread is responsible for physics of the game, movement and collisions of
 * the balls
 */
public final class WorldThread extends Thread {

    private final LineSegment[] cushions;
    private final Vect[] pockets;
    private final Ball cueBall;
    private final Ball[] balls;
    private HashMap<Ball, Ball> handledPairs;
    /**
     * Length of the current tick in seconds (run sleeps timeStep*1000 ms). computeNextEvent sets
     * it to the earliest contact time, capped near 1/30 s, and to 0 when a contact must be
     * resolved without moving.
     */
    private float timeStep;
    /**
     * Volatile so that requestStop from another thread is seen by the loop; the loop also sets it
     * itself when everything is at rest.
     */
    private volatile boolean stopped = false;
    private boolean paused = false;

    private long tickCount = 0;

    /**
     * Makes onFirstContact fire once for the lifetime of this thread, on the first contact that
     * involves the cue ball.
     */
    private boolean firstHitPending = true;
    /**
     * Earliest pending contact: slot 0 is the moving Ball, and slot 1 is a Ball, a cushion
     * LineSegment or a cushion endpoint Vect. run dispatches on the type of slot 1, and two nulls
     * mean no contact.
     */
    private Object[] collisionPair = new Object[2];
    private BallListener listener;

    public WorldThread(BallListener listener, Ball cueBall, Ball[] allBalls, LineSegment[] cushions, Vect[] pockets) {
        this.listener = listener;
        this.cushions = cushions;
        this.cueBall = cueBall;
        setPriority(Thread.MAX_PRIORITY);
        this.pockets = pockets;
        setName("world");
        balls = allBalls;
        handledPairs = new HashMap<Ball, Ball>(this.balls.length);
    }

    /**
     * Solves n·(point + t·velocity) = n·start - addDistance for t, where n is the cushion normal.
     * Example: normal (0,1), start y 0, point y 5, velocity y -10 and addDistance -1 give t = (0 -
     * 5 + 1) / -10 = 0.4, with y ending at 1. computeNextEvent calls it only after skipping
     * cushions the ball is not moving against.
     */
    private static float timeToCushion(Vect point, Vect velocity, LineSegment cushion, float addDistance) {
        return (cushion.normal.y * cushion.start.y + cushion.normal.x * cushion.start.x - point.y * cushion.normal.y - point.x * cushion.normal.x - addDistance)
                    / (cushion.normal.y * velocity.y + cushion.normal.x * velocity.x);
    }

    /**
     * Projects vec onto line bc as u = (vec-b)·(c-b)/|c-b|², clamps to the nearer endpoint when u
     * is outside 0..1, and returns the squared distance. Example: vec (2,1), b (0,0) and c (4,0)
     * give u 0.5, point (2,0) and result 1.
     */
    private static float distSqToSegment(Vect vec, Vect b, Vect c) {
        float vx = vec.x - b.x;
        float vy = vec.y - b.y;
        float sx = c.x - b.x;
        float sy = c.y - b.y;

        float u = (vx * sx + vy * sy) / (sx * sx + sy * sy);
        float pointX, pointY;

        if (u < 0) {
            pointX = b.x;
            pointY = b.y;
        } else if (u > 1) {
            pointX = c.x;
            pointY = c.y;
        } else {
            pointX = b.x + u * sx;
            pointY = b.y + u * sy;
        }

        vx = vec.x - pointX;
        vy = vec.y - pointY;
        return vx * vx + vy * vy;
    }

    /**
     * Applies the ball-ball response and reports it. On the first contact involving the cue ball,
     * it reports the other ball as first hit, whatever the argument order.
     */
    private void onCollision(Ball ball, Ball other) {
        ball.collideWith(other);

        listener.onBallCollision(ball, other);

        if (firstHitPending) {
            if (ball == cueBall || other == cueBall) {
                listener.onFirstContact(ball == cueBall ? other : ball);
                firstHitPending = false;
            }
        }
    }

    /**
     * Solves d·t² - 2e·t + f = 0, where d = |v1-v2|², e = (p2-p1)·(v1-v2) and f = |p1-p2|² -
     * (size1+size2)². Example: p1 (0,0), v1 (1,0), p2 (5,0) at rest and both sizes 1 give d 1, e
     * 5, f 21 and roots 3 and 7. A size of 0 treats the second circle as a point.
     */
    private static double[] circleCollisionTimes(Vect ball1Pos, Vect ball1Velo, Vect ball2Pos, Vect ball2Velo,
                                                 float ball1Size, float ball2Size) {
        // roots are NaN if the circles never reach the given distance

        double d = ball1Velo.x * ball1Velo.x + ball1Velo.y * ball1Velo.y - 2 * ball1Velo.x * ball2Velo.x
                    + ball2Velo.x * ball2Velo.x - 2 * ball1Velo.y * ball2Velo.y + ball2Velo.y * ball2Velo.y;

        double e = -ball1Pos.x * ball1Velo.x - ball1Pos.y * ball1Velo.y + ball1Velo.x * ball2Pos.x
                    + ball1Velo.y * ball2Pos.y + ball1Pos.x * ball2Velo.x - ball2Pos.x * ball2Velo.x
                    + ball1Pos.y * ball2Velo.y - ball2Pos.y * ball2Velo.y;

        double f = ball1Pos.x * ball1Pos.x + ball1Pos.y * ball1Pos.y - ball1Size * ball1Size
                    - 2 * ball1Pos.x * ball2Pos.x + ball2Pos.x * ball2Pos.x - 2 * ball1Pos.y * ball2Pos.y
                    + ball2Pos.y * ball2Pos.y - 2 * ball1Size * ball2Size - ball2Size * ball2Size;

        double sqrt = Math.sqrt(-2.0 * e * (-2.0 * e) - f * (4.0 * d));

        return new double[] { 0.5 * (2.0 * e - sqrt) / d, 0.5 * (e * 2.0 + sqrt) / d };
    }

    private void computeNextEvent() {
        collisionPair[0] = null;
        collisionPair[1] = null;
        // Starts at the frame cap of about 0.0333 s (33 ms of sleep). A contact later than this is
        // left for a following tick.
        timeStep = 0.033333335F;
        Vect balPos, bal2Pos, velo, timeVeloVec;
        float checkDistance, bal2PosToBallPosDist, cushTVal;

        handledPairs.clear();
        for (Ball ba : this.balls) {

            if (!ba.moving || ba.isPocketed())
                continue;

            balPos = ba.getMidPos();
            velo = ba.getVelo();

            // reach of the ball within one frame plus a ball diameter, per axis
            float maxDistX = Math.abs(velo.x) * 0.033343334F + Ball.DIAMETER;
            float maxDistY = Math.abs(velo.y) * 0.033343334F + Ball.DIAMETER;
            // Squared broad-phase reach: one frame of travel, using a factor slightly above the
            // cap, plus a diameter per axis.
            checkDistance = maxDistX * maxDistX + maxDistY * maxDistY;

            // ball collisions
            for (Ball bal2 : this.balls) {
                // Resting balls are still tested, so a moving ball can hit a still one. A pair is
                // visited from each side when both balls move.
                if (ba == bal2 || bal2.isPocketed())
                    continue;

                bal2Pos = bal2.getMidPos();
                bal2PosToBallPosDist = (bal2Pos.x - balPos.x) * (bal2Pos.x - balPos.x) + (bal2Pos.y - balPos.y)
                            * (bal2Pos.y - balPos.y);

                if (bal2PosToBallPosDist > checkDistance) {
                    continue;
                }

                if (ba.movingTowards(bal2)) {

                    // ball already in ball radius
                    if (bal2PosToBallPosDist <= 4.84F) {
                        // Overlap case: 4.84 is a squared centre distance, so the balls are 2.2 or
                        // less apart. The contact is applied now, and clearing collisionPair drops
                        // any contact recorded earlier, since time will not advance this tick.
                        timeStep = 0;
                        collisionPair[0] = collisionPair[1] = null;
                        onCollision(ba, bal2);
                        continue;
                    }

                    double[] times = circleCollisionTimes(balPos, velo, bal2Pos, bal2.getVelo(), Ball.RADIUS, Ball.RADIUS);

                    // A finite root earlier than the best so far wins. A root at or below 0 means
                    // the balls touch now, so the contact is applied at once instead of being
                    // recorded.
                    for (double thisTime : times) {
                        if (thisTime < timeStep && !Double.isNaN(thisTime)) {
                            timeStep = thisTime > 0 ? (float) thisTime : 0;
                            if (timeStep <= 0) {
                                collisionPair[0] = collisionPair[1] = null;
                                onCollision(ba, bal2);
                            } else {
                                collisionPair[0] = ba;
                                collisionPair[1] = bal2;
                            }
                        }
                    }

                }

            }

            // cushion collisions
            timeVeloVec = velo.clone();
            timeVeloVec.normalize();
            float reachX = Math.abs(velo.x) * 0.033343334F + Ball.RADIUS * Math.abs(timeVeloVec.getX());
            float reachY = Math.abs(timeVeloVec.getY()) * Ball.RADIUS + Math.abs(velo.y) * 0.033343334F;
            // The squared reach is reused for cushions: one frame of travel plus a radius spread
            // by the direction of motion.
            checkDistance = reachX * reachX + reachY * reachY;

            for (LineSegment cushion : this.cushions) {

                // cushion inside move dir
                if (Vect.dotProduct(velo, cushion.normal) >= 0) {
                    continue;
                }

                // cushion far away
                if (distSqToSegment(balPos, cushion.start, cushion.end) > checkDistance) {
                    continue;
                }

                // CHECK 1 - linear cushion movement collision
                // -----------------------------------------------------------------------

                cushTVal = timeToCushion(balPos, velo, cushion, -Ball.RADIUS);

                // Accepts a time from just below 0 up to slightly past one frame, and only if it
                // is earlier than the current best.
                if (cushTVal >= -0.0001F && cushTVal <= 0.033343334F && cushTVal < timeStep) {
                    // The path must cross the cushion, and the predicted centre must lie within
                    // 1.1001 of it; otherwise the endpoint check below is tried.
                    if (cushion.intersect(new LineSegment(balPos, velo)) != null) {
                        double dist = cushion.distanceToPoint(balPos.add(velo.mul(cushTVal)));
                        if (dist <= 1.1001F) {
                            timeStep = cushTVal < 0 ? 0 : cushTVal;
                            collisionPair[0] = ba;
                            collisionPair[1] = cushion;
                            // Times are clamped to 0 or more, so a time of 0 cannot be beaten and
                            // the scan stops for all remaining balls.
                            if (timeStep <= 0) {
                                return;
                            }
                            continue;
                        }
                    }
                }

                // CHECK II - check 2 cushion endpoints
                // -----------------------------------------------------------------------

                float startDistSq = (cushion.start.x - balPos.x) * (cushion.start.x - balPos.x)
                            + (cushion.start.y - balPos.y) * (cushion.start.y - balPos.y);
                float endDistSq = (cushion.end.x - balPos.x) * (cushion.end.x - balPos.x)
                            + (cushion.end.y - balPos.y) * (cushion.end.y - balPos.y);

                // Skips the cushion when neither endpoint is within reach.
                if (!(startDistSq <= checkDistance || endDistSq <= checkDistance)) {
                    continue;
                }

                // check nearest point
                Vect nearestPoint = startDistSq > endDistSq ? cushion.end : cushion.start;

                // Only an endpoint that the velocity points towards can be hit.
                if (!nearestPoint.givenMovingTowardsThis(balPos, velo)) {
                    continue;
                }

                // Finds when the ball centre comes within RADIUS of the fixed endpoint.
                double sol[] = circleCollisionTimes(balPos, velo, nearestPoint, Vect.VECT_ZERO, Ball.RADIUS, 0);

                if (Double.isNaN(sol[0]) && Double.isNaN(sol[1])) {
                    continue;
                }

                // Takes the root nearest to time zero, falling back to sol[1] when sol[0] is NaN.
                float endTime = (float) (Double.isNaN(sol[0]) ? sol[1] : Math.abs(sol[1]) < Math.abs(sol[0]) ? sol[1] : sol[0]);

                if (endTime < 0) {
                    endTime = 0;
                }

                if (endTime <= 0.033343334F && endTime < timeStep) {
                    timeStep = endTime;
                    collisionPair[0] = ba;
                    collisionPair[1] = nearestPoint;

                    if (timeStep <= 0) {
                        return;
                    }
                }

            }
        }
    }

    /**
     * The loop finishes its current tick, which can include a sleep of up to one frame, then
     * zeroes all velocities and calls onRoundEnd.
     */
    public void requestStop() {
        stopped = true;
    }

    /**
     * Before the loop, balls already within 1.5 of a pocket are stopped and reported as pocketed.
     */
    @Override
    public void run() {
        Ball ba;

        long startTime;
        long refreshTimeCalc;
        Vect aPos;

        // The cue ball's initial velocity is read once and gives the direction of the y-spin push
        // below.
        Vect initalVelo = cueBall.getInitalVelo();

        for (Ball ball : this.balls) {
            for (Vect pocket : pockets) {
                if (pocket.distanceTo(ball.getMidPos()) < 1.5F) {
                    ball.setZeroVelo();
                    listener.onBallPocketed(ball);
                    ball.setPocketed(true);
                }
            }
        }

        long totalCalcTime = 0;

        while (!stopped) {

            if (paused) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                continue;
            }

            startTime = System.currentTimeMillis();

            tickCount++;
            computeNextEvent();

            // Advances every rolling ball to the moment of the earliest contact so that the
            // colliding pair meets exactly there. Balls in a pocket animation are skipped.
            if (timeStep > 0) {
                for (Ball ball : this.balls) {
                    if (ball.moving && !ball.isPocketAnimation && !ball.isPocketed()) {
                        ball.moveBall(ball.getVelo().mul(timeStep));
                    }
                }
            }

            if (collisionPair[0] != null && collisionPair[1] != null) {
                ba = (Ball) collisionPair[0];

                if (collisionPair[1] instanceof Ball) {
                    onCollision(ba, (Ball) collisionPair[1]);
                }
                if (collisionPair[1] instanceof LineSegment) {

                    LineSegment hitCushion = (LineSegment) collisionPair[1];
                    ba.collideWith(hitCushion);

                    //x spin
                    if (ba.bt == Ball.BallType.WHITE && ba.getSpin().x != 0) {
                        float degr = ba.getVelo().getAngleTo(hitCushion.vector);

                        PoolLog.logDebug("X-Spin: degr from line " + degr);

                        // Measures against the reversed cushion direction when the angle passes 90
                        // degrees, which keeps degr within ±90.
                        if (Math.abs(degr) > 90.f) {
                            degr = ba.getVelo().getAngleTo(hitCushion.vector.mul(-1));
                            PoolLog.logDebug("X-Spin: degr corrected to " + degr);
                        }

                        // The rebound turns 30 degrees per unit of x spin, opposite in sign to the
                        // spin.
                        float spin_change = ba.getSpin().x * -30;


                        float degr_abs = Math.abs(degr);
                        float changeSign = Math.signum(spin_change);

                        // Caps the turn at 97% of the cushion angle when it is larger than that
                        // angle and opposite in sign. Example: degr 20 and spin x 1 give -30,
                        // which is capped to -19.4.
                        if(Math.abs(spin_change) > degr_abs && changeSign != Math.signum(degr)) {
                                spin_change = changeSign * 0.97f * degr_abs;
                                PoolLog.logDebug("X-Spin: angle_change corrected to " + spin_change);
                        }

                        PoolLog.logDebug("X-Spin: " + degr + " change " + spin_change);

                        ba.setVelo(ba.getVelo().alterAngle(spin_change));

                        // X spin acts on this one cushion hit and is then cleared.
                        ba.stopXSpin();
                    }
                }
                if (collisionPair[1] instanceof Vect) {
                    ba.collideWith((Vect) collisionPair[1]);
                    PoolLog.logDebug("WT: point coll");
                }

                // Every resolved contact of the cue ball reduces its spin.
                if (ba.bt == Ball.BallType.WHITE) {
                    ba.reduceSpin();
                }
            }

            // With no elapsed time, skips pocketing, spin, friction and sleep, so stacked contacts
            // are resolved back to back.
            if (timeStep <= 0) {
                continue;
            }

            // Stays false only if no ball is moving or animating into a pocket, which ends the
            // loop.
            boolean moving = false;

            for (Ball ball : this.balls) {
                if (!ball.moving || ball.isPocketed()) {
                    if (ball.isPocketAnimation) {
                        moving = true;
                    }
                    continue;
                }

                moving = true;
                aPos = ball.getMidPos();

                for (Vect pocket : pockets) {
                    // A centre within 1.5 of a pocket is reported and handed to PocketAnimator.
                    // Unlike the check before the loop, its velocity is not zeroed here.
                    if (pocket.distanceTo(aPos) < 1.5F) {
                        listener.onBallPocketed(ball);
                        ball.setPocketed(true);
                        PoolLog.logDebug("Game: " + ball.bt + " pocketed");
                        new PocketAnimator(ball, pocket);
                    }
                }


                if (ball.bt == Ball.BallType.WHITE) {
                    float yspin = ball.getSpin().y;

                    if (yspin != 0) {
                        //friction yspin change
                        yspin = yspin * (1 - 0.55f * timeStep);

                        // With a full step of 0.0333, the decay factor is 1 - 0.55·0.0333, about
                        // 0.982. Spin below 0.01 is dropped to 0.
                        if (Math.abs(yspin) >= 0.01f) {
                            ball.setYSpin(yspin);
                        } else {
                            PoolLog.logDebug("WT: end Y-Spin on collision");
                            ball.setYSpin(0);
                        }

                        // Pushes along the initial cue velocity, opposite in sign to the spin and
                        // scaled by half the step. It uses the decayed value even on the tick the
                        // spin is zeroed.
                        ball.addVelo(initalVelo.mul(-yspin * timeStep * 0.5f));
                    }
                }

                // check if ball exits table
                // ---------------------------------------------------------------------
                if (aPos.x <= 0 || aPos.x >= 34.3F || aPos.y <= 0 || aPos.y >= 61.4F) {

                    ball.setZeroVelo();

                    listener.onBallPocketed(ball);
                    ball.setPocketed(true);
                }
                // ---------------------------------------------------------------------

                // friction
                ball.decrVelo(Ball.DECELERATE * timeStep);
            }

            if (!moving) {
                stopped = true;
            }

            refreshTimeCalc = System.currentTimeMillis() - startTime;
            totalCalcTime += refreshTimeCalc;

            // Sleeps what remains of the step after this tick's compute time, but at least 1 ms.
            refreshTimeCalc = (long) (timeStep * 1000.0F) - refreshTimeCalc;

            if (refreshTimeCalc < 1) {
                refreshTimeCalc = 1;
            }

            try {
                Thread.sleep(refreshTimeCalc);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // True when tickCount+1 is a multiple of 150 (149 gives 0 < 1), so the average compute
            // time is logged every 150 ticks.
            if (tickCount / 150 < (tickCount + 1) / 150) {
                PoolLog.logDebug("WorldThread: avg calc time " + ((double) totalCalcTime / tickCount));
            }
        }

        // Leaves every ball at rest, however the loop ended, before reporting the end of the
        // round.
        for (Ball ball : this.balls) {
            ball.setZeroVelo();
        }

        listener.onRoundEnd();
        PoolLog.logDebug("Table: move ended");
    }
}
