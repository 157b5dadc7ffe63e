/*
 * Renders a pool table on a SurfaceView from a background redraw thread and turns touches into
 * aiming and white-ball placement. Table geometry is kept in table units and converted to pixels
 * with scale, which is derived from the requested pixel width. The surface callbacks start a
 * RedrawThread that repeatedly locks the canvas and calls draw, which reaches onDraw; the first
 * real draw loads and scales the bitmaps, and surfaceDestroyed stops the thread before recycling
 * them and marks them stale for reload. Aim state is written by touch handling and setAim and read
 * by onDraw under aimLock, and in multiplayer games aim and white positions are sent through the
 * GameClient.
 */
package com.zallevia.pool.gameview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.common.util.thread.ThreadSleeper;
import com.zallevia.game.Ball;
import com.zallevia.game.Ball.BallType;
import com.zallevia.game.Game;
import com.zallevia.game.Table;
import com.zallevia.lib.Vect;
import com.zallevia.log.BallImages;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;
import com.zallevia.net.GameClient;
import com.zallevia.pool.R;

import java.util.HashMap;
import java.util.Map;

public class TableView 
extends SurfaceView 
implements SurfaceHolder.Callback, View.OnTouchListener, TableController {

    /**
     * Pixel sizes of the table; in portrait the short side runs along x and the long side along y.
     */
    public float tableShortSide;
    public float tableLongSide;
    /**
     * Half the width of a scaled ball bitmap in pixels, used to center balls on their positions;
     * set in loadBitmaps from the last ball type loaded.
     */
    public float ballHalfSize;
    
    private Bitmap tableBitmap;
    private Bitmap cueBitmap;
    private Bitmap spareBitmap;

    private Paint basePaint;
    private Paint ballPaint;
    private Paint blackPaint;
    private Paint aimPaint;
    private Paint breakLinePaint;

    /**
     * True while the bitmaps are not loaded or have been recycled; the next onDraw then loads them
     * instead of drawing. The draw path and surfaceDestroyed synchronize on it.
     */
    private Boolean bitmapsStale = true;
    /**
     * The first onDraw call after construction draws nothing.
     */
    private boolean skipFirstDraw = true;
    private boolean aimChanged = true;
    private boolean landscape = false;

    private RedrawThread redrawThread = null;

    /**
     * Shot strength factor that pulls the cue back from the white ball; 0 leaves the cue at its
     * resting offset.
     */
    public float currShootFact = 0f;

    /**
     * Pixels per table unit, fixed at construction.
     */
    private final float scale;

    private final GameClient messageSender;

    private boolean drawCue;
    private boolean drawBreak;

    /**
     * Time of the last white-ball position sent in multiplayer, used to send at most once every
     * 1300 ms.
     */
    private long lastSendTime = 0;

    private Game game;
    private Table table;

    private final Activity activity;
    /**
     * Canvas rotation in degrees for the cue bitmap, derived from aimVector in setAim.
     */
    private float cueAngle = 0;
    /**
     * Half the scaled cue bitmap width, so the cue is drawn centered on its axis.
     */
    private float cueHalfWidth = 0;
    /**
     * Aim direction in table coordinates; starts pointing up the table (negative y).
     */
    private Vect aimVector = new Vect(0, -1);
    private final Object aimLock = new Object(); // guards aimVector and cueAngle between touch and drawing

    private float lastX, lastY, // coordinates of last onTouch event
    downX, downY; // absolute coordinates of last DOWN event

    /**
     * Time of the last ACTION_DOWN, used to tell a short tap (under 400 ms) from a drag.
     */
    private long touchDownTime;
    private boolean directAim; // true: aim points from the white ball to the finger
    /**
     * Touches are ignored, but still consumed, until setTouchEnabled(true) is called.
     */
    private boolean touchEnabled = false;

    private final Map<BallType, Bitmap> ballBitmaps = 
            new HashMap<BallType, Bitmap>();

    /**
     * Sensitivity for relative aiming; the gain is 5 + 32 * sensitivity.
     */
    private float sensitivity;
    
    private final TableReadyListener readyListener;

    /**
     * constructor
     * @param activity
     * @param width table width in pixels
     */
    public TableView(
    		Activity activity, 
    		GameClient messageSender, 
    		TableReadyListener readyListener, 
    		int width, 
    		boolean landscape) {

    	super(activity);
        // Surface lifecycle callbacks drive the redraw thread.
        getHolder().addCallback(this);
        this.activity = activity;
        this.messageSender = messageSender;
        this.landscape = landscape;
        this.readyListener = readyListener;
        // scale maps the 34.3-unit short side to the given width, so tableShortSide equals width;
        // e.g. width 686 gives scale 20 and a long side of 1228 px.
        scale = width / 34.3f;
        tableShortSide = 34.3f * scale;
        tableLongSide = 61.4f * scale;
        setOnTouchListener(this);
    }

    /**
     * Stops and waits for any running redraw thread before starting a new one, so at most one
     * thread draws to the holder; called on both surface creation and change.
     */
    private synchronized void startRedraw(SurfaceHolder holder) {
        if (redrawThread != null)
            redrawThread.stopAndWait();
        redrawThread = new RedrawThread(holder, this);
        redrawThread.setPriority(Thread.NORM_PRIORITY);
        redrawThread.start();
    }

    /**
     * wait until redraw thread terminates
     */
    @Override
    public void stopDrawing() {
        // Blocks until the redraw loop has exited, because stopThread delegates to stopAndWait.
        if (redrawThread != null)
            redrawThread.stopThread();
    }

    /**
     * Rotates the current aim by angle via Vect.alterAngle, then goes through setAim so cueAngle
     * is recomputed; PowerPulseThread calls this repeatedly from its own thread.
     */
    @Override
    public void adjustAim(float angle) {
        aimVector = aimVector.alterAngle(angle);
        setAim(aimVector);
    }

    /**
     * Decodes and scales the table, cue and ball bitmaps, creates the paints, then computes the
     * cue angle and notifies the ready listener. Runs on the redraw thread from onDraw while
     * bitmapsStale is true; bitmapsStale is cleared only at the end, so drawing starts on the next
     * frame.
     */
    public void loadBitmaps() {

        Bitmap b_table1;
        
        // load bitmaps
        b_table1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.table_plane);

        // rescale according to scale
        Matrix matrix = new Matrix();
        // Scales the table image so its height equals tableLongSide; the same factor is applied to
        // the cue image below.
        float bmpScale = (tableLongSide) / b_table1.getHeight();
        matrix.setScale(bmpScale, bmpScale); // scale the bitmap
        
        tableBitmap = Bitmap.createBitmap(b_table1, 0, 0,
                b_table1.getWidth(), b_table1.getHeight(), matrix, true);
        // The decoded source is recycled once the scaled copy exists.
        b_table1.recycle();

        // load cue bitmap
        Bitmap b_cue = BitmapFactory.decodeResource(getResources(),
                R.drawable.cuestick_gl);
        cueBitmap = Bitmap.createBitmap(b_cue, 0, 0, b_cue.getWidth(),
                b_cue.getHeight(), matrix, true); // re-use the matrix from the
                                                  // table scaling
        cueHalfWidth = cueBitmap.getWidth() / 2f;
        PoolLog.logDebug("TV: cue height "+ b_cue.getHeight()+" scale "+bmpScale);

        Bitmap b_balls0 = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.balls0000);
        // The on-screen ball diameter is 2.2 table units, e.g. 44 px at scale 20; balls0000 is
        // decoded only to measure its width for the scale factor.
        float ball_width =  2.2f * scale;
        float scale_ball = ball_width /  (b_balls0.getWidth()*0.75f); // scale ball images to the on-screen ball diameter
        b_balls0.recycle();
        matrix = new Matrix();
        matrix.setScale(scale_ball, scale_ball);
        // rotate by 90 degrees instead of redrawing
        if (landscape){
            // In landscape the canvas is rotated -90 degrees in onDraw. Pre-rotating the balls by
            // 90 keeps them upright on screen.
            matrix.postRotate(90f, ball_width/2, ball_width/2); 
        }
        
        PoolLog.logDebug("TV: scale "+scale+" ball_width "+ball_width+" scale_ball "+scale_ball);
        
        // One scaled bitmap per ball type, keyed by BallType; each source image is recycled after
        // scaling.
        for (BallType type : Ball.BallType.all) {
            Bitmap ball;
            int drawableBall = BallImages.getBallDrawable(type);
            Bitmap strip = BitmapFactory.decodeResource(activity.getResources(), drawableBall);
            ball = Bitmap.createBitmap(strip, 0, 0, strip.getWidth(), strip.getHeight(), matrix, true);
            strip.recycle();
            ballBitmaps.put(type, ball);
            ballHalfSize = ball.getWidth() / 2f;
        }

        // Paints are created here, so onDraw must not reach its drawing code before loadBitmaps
        // has run.
        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        ballPaint = new Paint();
        blackPaint = new Paint();
        blackPaint.setColor(0xff000000);
        aimPaint = new Paint();
        aimPaint.setColor(0xffffff00);
        aimPaint.setAlpha(180);
        aimPaint.setAntiAlias(true);
        breakLinePaint = new Paint();
        breakLinePaint.setColor(0xffffffff);
        breakLinePaint.setAlpha(190);
        breakLinePaint.setStrokeWidth(2.3f);
        
        // Recomputes cueAngle from the current aim before the first full frame.
        setAim(aimVector);

        // The listener runs on the redraw thread, before bitmapsStale is cleared.
        if (readyListener != null){
        	readyListener.onTableReady();
        }

        bitmapsStale = false;
    }

    @Override
    public void resumeView(){};
    @Override
    public void pauseView(){};

    @Override
    public Vect getAim() {
        // Returns the stored reference, not a copy.
        return aimVector;
    }

    /**
     * Called through view.draw from the redraw thread. Draws the table, visible balls, the cue and
     * aim line when drawCue is set and the break line when drawBreak is set, with table units
     * multiplied by scale.
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (canvas == null) {
            return;
        }
        if (skipFirstDraw) {
            skipFirstDraw = false;
            return;
        }

        // Holding this lock keeps surfaceDestroyed from recycling bitmaps while a frame is drawn.
        synchronized (bitmapsStale) {
            canvas.save();

            if (bitmapsStale) {
                // bitmaps are loaded on the drawing thread, not in surfaceCreated
                loadBitmaps();
                // Returns without drawing, so the frame after loading is the first full one.
                return;
            }
            if (landscape){
                    // Together with the rotation, a table point (x, y) lands at screen (y,
                    // tableShortSide - x), the inverse of the mapping in onTouch.
                    canvas.translate(0, tableShortSide); // align top left corner of bitmap to view upper left corner
                    canvas.rotate(-90f, 0, 0);
            }
            
            // Drawing also stops once the current redraw thread has been told to stop.
            if (redrawThread == null || !redrawThread.isRunning())
                return;
            if (game == null || canvas == null || table == null
                    || table.balls == null) {
                return;
            }
            
            // draw table
            Paint paint = null;
            canvas.drawBitmap(tableBitmap, 0, 0, paint);

            // draw balls
            for (Ball b : table.balls) {
                // Pocketed balls stay visible only while their pocket animation runs; opacity is
                // scaled by 255 into the paint alpha.
                if (!b.isPocketed() || b.isPocketAnimation) {
                    Vect center = b.getMidPos();
                    ballPaint.setAlpha((int)(b.opacity*255));
                    // Positions are ball centers in table units; subtracting ballHalfSize gives
                    // the bitmap's top-left corner so the image is centered.
                    canvas.drawBitmap(ballBitmaps.get(b.bt), center.x * scale - ballHalfSize, center.y
                            * scale - ballHalfSize, ballPaint);
                }
            }
            // draw aim line, cue

            if (drawCue) {
                // aimLock keeps cueAngle and aimVector consistent with each other while a touch or
                // setAim may update them.
                synchronized (aimLock) {
                    // cue, cue tip
                    Vect posWhite = table.whiteBall.getMidPos();
                    
                    // The pull-back grows with shot strength: currShootFact 0.4 gives 2.2 units,
                    // and with the 1.485-unit base offset at scale 20 the cue starts 73.7 px from
                    // the ball center.
                    float cue_shift = currShootFact * 1.1f * 5;

                    canvas.save();
                    canvas.translate(posWhite.x*scale, posWhite.y*scale); // move to white ball center
                    
                    canvas.save();
                    
                    // The cue bitmap hangs from its top edge, centered on the rotated y axis, and
                    // is pushed along that axis by the base offset plus the pull-back.
                    canvas.rotate(cueAngle); // rotate: 0 ~ vector up
                    canvas.translate(0, (cue_shift + 1.485f) * scale);
                    canvas.drawBitmap(cueBitmap, -cueHalfWidth, 0, paint);

                    canvas.restore(); // back to white ball position
                    
                    canvas.restore(); // back to upper left table corner

                    // aim line
                    Vect line_start = aimVector.clone().toLength(1.485f);
                    // The far end is 1500 units along the aim, well past the 61.4-unit table, so
                    // the line crosses the whole view.
                    Vect line_end = line_start.toLength(1500);
                    canvas.drawLine(
                            (posWhite.x + line_start.x) * scale, 
                            (posWhite.y + line_start.y) * scale, 
                            (posWhite.x + line_end.x) * scale, 
                            (posWhite.y + line_end.y) * scale, aimPaint);
                }
            }

            // draw break line
            if (drawBreak) {
                // Break line across the table at 47.5 units down the long side, from 3 to 31.3
                // units across.
                canvas.drawLine(3 * scale, 47.5f * scale, 31.3f * scale,
                        47.5f * scale, breakLinePaint);
            }

            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs. Landscape swaps the sides because the table is drawn rotated.
        if (landscape){
            setMeasuredDimension((int) tableLongSide, (int) tableShortSide);
        }
        else{
            setMeasuredDimension((int) tableShortSide, (int) tableLongSide);
        }
    }

    /**
     * Converts the event to portrait pixel coordinates, then, by table status, either turns the
     * aim (AIM) or moves the white ball (BREAK, FOUL). Returns true for every event so the view
     * keeps receiving the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x, y;
        if (!touchEnabled) {
            PoolLog.logDebug("TableView: dissmiss touch, not enabled");
            return true;
        }
        
        // In landscape the table is drawn rotated, so screen coordinates are mapped back: x =
        // tableShortSide - screen y, y = screen x.
        if (landscape){
            x = tableShortSide - event.getY();
        }
        else{
            x = event.getX();
        }
        if (landscape){
            y = event.getX();
        }
        else{
            y = event.getY();
        }

        // A new gesture resets both the drag reference and the tap origin.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            downX = x; 
            downY = y;
            touchDownTime = System.currentTimeMillis();
        }
        Vect whitePos = null;
        float distDown;

        Vect midPos;
        // table must be set by setGame before touch is enabled, since it is dereferenced here.
        switch (table.status) {
        case AIM:
            midPos = table.whiteBall.getMidPos();
            // Distance in pixels from the down point; under 15 px within 400 ms counts as a tap.
            distDown = (float) Math.sqrt((x - downX) * (x - downX) + (y - downY) * (y - downY));
            // a short tap points the aim at the tapped position
            if (event.getAction() == MotionEvent.ACTION_UP
                && touchDownTime + 400 > System.currentTimeMillis()
                    && distDown < 15) {
                // Offset from the white ball center in pixels; its direction becomes the aim after
                // normalizing.
                float mX = x - midPos.x * scale;
                float mY = y - midPos.y * scale;
                aimVector = new Vect (mX, mY);
                aimVector.normalize();
                setAim(aimVector);
            } else {
                if (directAim){
                    float mX = x - midPos.x * scale;
                    float mY = y - midPos.y * scale;
                    aimVector = new Vect (mX, mY);
                    aimVector.normalize();
                }
                else {
                    // Relative aiming: finger movement since the last event rotates the aim.
                    float sign = 1;
                    float dx = x - lastX;
                    float dy = y - lastY;
                    // Flipping dx below the ball and dy left of it makes a drag circling the white
                    // ball turn the aim the same way on every side.
                    if (y / scale > midPos.y) {
                        dx = -dx;
                    }
                    if (x / scale < midPos.x) {
                        dy = -dy;
                    }
                    sign = 1;
                    float gain = 5+32*sensitivity;
                    // Each axis is divided by its side length and multiplied by gain; e.g.
                    // sensitivity 0.5 gives gain 21, and a 10 px drag on a 686 px short side gives
                    // 0.306, raised below to about 0.169 with its sign kept.
                    float angleChg = (dx / tableShortSide + dy / tableLongSide)*gain;
                    // sign is only computed for a nonzero change, avoiding 0/0.
                    if (angleChg != 0) {
                        sign = angleChg / Math.abs(angleChg);

                    }
                    // The 1.5 power makes small movements finer and fast ones coarser.
                    angleChg = ((float) Math.pow(Math.abs(angleChg), 1.5f) * sign);
                    aimVector.setAngle(angleChg + aimVector.getAngle());
                }
                setAim(aimVector);
            }
            // In multiplayer the aim is sent once, when the finger lifts, as g:aim:x:y.
            if (game.gameType == GameType.MP && event.getAction() == MotionEvent.ACTION_UP){
                messageSender.send("g:aim:"+aimVector.x+":"+aimVector.y);
            }
            break;
		case BREAK:
        case FOUL:
            distDown = (float) Math.sqrt((x - downX) * (x - downX) + (y - downY) * (y - downY));
            if (event.getAction() == MotionEvent.ACTION_UP
                && touchDownTime + 400 > System.currentTimeMillis()
                    && distDown < 15) {
                // A tap places the white ball at the tapped point in table units, rounded by
                // MathUtil.roundTo with 3.
                whitePos = new Vect((float) MathUtil.roundTo(x / scale, 3), (float) MathUtil
                        .roundTo(y / scale, 3));
            } else {
                float dX = x - lastX;
                float dY = y - lastY;
                // A drag moves the white ball by the finger's pixel delta converted to table
                // units.
                whitePos = game.getTable().whiteBall.getMidPos().add(new Vect(dX / scale, dY / scale));
            }

            // placeWhite decides whether the position is accepted; here the result only controls
            // sending.
            boolean placed = game.placeWhite(whitePos);

            // communicate new position:
            if (placed && game.gameType == GameType.MP) {
                long t = System.currentTimeMillis();
                // Positions are sent at most once per 1300 ms, so some drag positions are never
                // sent.
                if (t > lastSendTime + 1300) {
                    messageSender.sendWhitePos(table.whiteBall.getMidPos());
                    lastSendTime = t;
                }
            }
            break;

        default:
            break;
        }

        // Updated for every event and status, so the next move is measured from here.
        lastX = x;
        lastY = y;

        return true;
    }

    /**
     * Stores a copy of aim and recomputes cueAngle under aimLock, so onDraw never sees the aim and
     * cue angle out of step.
     */
    @Override
    public void setAim(Vect aim) {
        synchronized (aimLock) {
        this.aimVector = aim.clone();

        aimChanged  = true;
        // The cue lies opposite the aim, so the angle comes from the reversed vector, shifted by
        // 90 degrees to match the cue bitmap, which is drawn along the y axis.
        cueAngle = Vect.clockwiseAngleToHori(aimVector.mul(-1))-90;
        }
    }

    @Override
    public void setBalls(Ball[] balls) {

    }

    @Override
    public void setCurrShootFact(float currShootFact) {
        this.currShootFact = currShootFact;
    }

    @Override
    public void setDirectAim(boolean directAim) {
        this.directAim  = directAim;
    }

    @Override
    public void setDrawBreak(boolean drawBreak) {
        this.drawBreak = drawBreak;
    }

    @Override
    public void setDrawCue(boolean drawCue) {
        this.drawCue = drawCue;
    }

    @Override
    public void setDrawPlaceWhiteArrows(boolean flashing) {
    }

    @Override
    public void setGame(Game game) {
        this.game = game;
        // table is cached from the game here; onDraw and onTouch use it.
        table = this.game.getTable();
    }

    public void setPosPlaceWhite(Vect pos) {        
    }
    
	@Override
    public void setSensitivity(float sens) {
        this.sensitivity = sens;    
    }
    
    /**
     * enable or disable touch input
     */
    @Override
    public void setTouchEnabled(boolean b) {
        touchEnabled = b;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	// A size or format change restarts drawing with the current holder.
    	startRedraw(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { 
    	startRedraw(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The redraw thread is stopped first so no frame uses bitmaps being recycled; marking them
        // stale makes the next onDraw reload them.
        if (redrawThread != null)
            redrawThread.stopAndWait();
        
        synchronized(bitmapsStale) {
            if (!bitmapsStale){
                cueBitmap.recycle();
                tableBitmap.recycle();
                if (spareBitmap != null) spareBitmap.recycle();
                
                for (BallType type : Ball.BallType.all) {
                    ballBitmaps.get(type).recycle();
                }            
            }
            bitmapsStale = true;
        }
    }

    /**
     * Loop that draws the view onto the surface about every 30 ms until stopped, then sets
     * redrawStopped so stopAndWait can return.
     */
    private class RedrawThread
        extends Thread {

        private volatile boolean stopped = false;
        /**
         * Set only after the loop exits; stopAndWait polls it.
         */
        private volatile boolean redrawStopped = false;
        private SurfaceHolder holder;
        private TableView view;

        public RedrawThread(SurfaceHolder holder,
            TableView view) {
            this.holder = holder;
            this.view = view;
            setName("TableView-Redraw");
        }

        public boolean isRunning() {
            return !stopped;
        }

        /**
         * stops the redraw loop and waits until it has finished
         */
        public void stopAndWait() {
            // Polls every 10 ms until run has left its loop.
            stopped = true;
            while (!redrawStopped) {
                ThreadSleeper.sleep(10);
            }
        }

        public void stopThread() {
            stopAndWait();
        }

        @Override
        public void run() {
            long nrRuns = 0;
            long sumTime = 0;
            while (!stopped) {
                Canvas c = null;

                nrRuns++;
                long stime, delta;
                try {
                    // lockCanvas may return null; onDraw then returns early and the finally block
                    // skips unlockCanvasAndPost.
                    c = holder.lockCanvas(null);
                    synchronized (holder) {
                        stime = System.currentTimeMillis();
                        // draw ends in onDraw, which does the actual table rendering.
                        view.draw(c);
                        delta = System.currentTimeMillis() - stime;
                        sumTime += delta;

                    }
                } finally {
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
                // Aims at a 30 ms frame: a 12 ms draw sleeps 18 ms, while a 40 ms draw still
                // sleeps the 5 ms minimum.
                long sl = 30 - delta;
                
                if (sl < 5){
                	sl = 5;
                }
                
                try {
                    Thread.sleep(sl);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            redrawStopped  = true;
        }

    }

}
