/*
 * Android surface for the table. It sizes itself from the given pixel width and owns the
 * TableRenderer, forwarding controller calls (flags, balls, shoot factor, aim) to it. onTouch
 * turns touches into white-ball placement while table.status is FOUL or BREAK, or into aim changes
 * while it is AIM, and sends updates through the GameClient in multiplayer games. setGame must run
 * before touch is enabled, because onTouch reads both game and table. setAim keeps a clone of the
 * aim vector and passes its angle to the renderer.
 */
package com.zallevia.pool.gl;

import android.view.MotionEvent;

import com.zallevia.game.Ball;
import com.zallevia.game.Game;
import com.zallevia.game.Table;
import com.zallevia.lib.Vect;
import com.zallevia.log.MathUtil;
import com.zallevia.log.PoolLog;
import com.zallevia.mpclient.GameType;
import com.zallevia.net.GameClient;
import com.zallevia.pool.gameview.GameAct;
import com.zallevia.pool.gameview.TableController;
import com.zallevia.pool.gameview.TableReadyListener;
import com.zallevia.render.GameSurface;
import com.zallevia.render.TouchListener;

public class TableView extends GameSurface implements TouchListener, TableController {
	private Game game;
	private Table table;
	private TableRenderer renderer;
	private boolean landscape;
	private float scale;
	private GameClient messageSender;
	
	public TableView(GameAct activity, GameClient messageSender, TableReadyListener readyListener, int width, boolean landscape) {
    	super(activity);
    	this.messageSender = messageSender;
    	this.landscape = landscape;
    	// scale is pixels per table unit. For example, width 686 gives scale 20, tableHeight 686
    	// and tableWidth 1228.
    	scale = width / 34.3f;
    	tableHeight = scale * 34.3f;
		tableWidth = 61.4f * scale;
    	
    	renderer = new TableRenderer(activity, this, readyListener, this.landscape);
        setRenderer(renderer);
        
        // The aim field initializer runs before this constructor body, so the renderer starts with
        // the (0, -1) aim.
        setAim(aim);

        addTouchListener(this);
    } 

	private boolean directAim = false;
	private float sensitivity = 0.5f;
	private float lastX, lastY;
	private boolean touchEnabled = false;
	
	@Override
	public boolean onTouch(MotionEvent event) {
		if (!touchEnabled) {
			PoolLog.logDebug("TableView: dissmiss touch, not enabled");
		} else {
			// In landscape, screen coordinates are turned back into the portrait table frame (x =
			// tableHeight - screenY, y = screenX), matching the renderer's flipped rotation.
			float x = landscape ? tableHeight - event.getY() : event.getX();
			float y = landscape ? event.getX() : event.getY();
		
			// lastX/lastY are set only on ACTION_DOWN, so the moved distances below measure the
			// whole gesture from the press point.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = lastX = x;
				downY = lastY = y;
				touchStartTime  = System.currentTimeMillis();
			}
			
			Vect newWhitePos = null;
			switch (table.status) {
			case FOUL:
			case BREAK:
				float xMoved = x - lastX;
				float yMoved = y - lastY;

				float movedDist = (float)Math.sqrt(xMoved * xMoved + yMoved * yMoved);
				
				// A tap is a release within 400 ms that moved less than 15 px in total. It places
				// the white ball straight at the tapped point, converted to table units and
				// rounded to 3 places.
				if (event.getAction() == MotionEvent.ACTION_UP && touchStartTime + 400 > System.currentTimeMillis() && movedDist < 15) {
					// just tapped
					newWhitePos = new Vect((float)MathUtil.roundTo(x  / scale, 3),
							(float)MathUtil.roundTo(y / scale, 3));
				} else {
					// downX/downY are reset at the end of every event, so dx/dy is the movement
					// since the previous event. For example, 40 px at scale 20 moves the white
					// ball 2 units.
					float dx = x - downX;
					float dy = y - downY;
					
					// normal touch
					newWhitePos = game.getTable().whiteBall.getMidPos()
							.add(new Vect(dx / scale, dy / scale));
				}
				
				if (game.placeWhite(newWhitePos) && game.gameType == GameType.MP) {
					long now = System.currentTimeMillis();
					// The position is sent only when placeWhite accepts it, and at most once every
					// 1300 ms.
					if (now > lastSendTime + 1300L) {
						messageSender.sendWhitePos(table.whiteBall.getMidPos());
						lastSendTime = now;
					}
					break;
				}
				break;
			case AIM:
				Vect whitePos = table.whiteBall.getMidPos();
				
				float xMoved2 = x - lastX;
				float yMoved2 = y - lastY;

				float movedDist2 = (float)Math.sqrt(xMoved2 * xMoved2 + yMoved2 * yMoved2);
				
				if (event.getAction() == MotionEvent.ACTION_UP && touchStartTime + 400 > System.currentTimeMillis() && movedDist2 < 15) {
					// just tapped
					float clickX = x - whitePos.x * scale;
					float clickY = y - whitePos.y * scale;

					aim = new Vect(clickX, clickY);
					aim.normalize();
					
					setAim(aim);
				} else {
					if (!directAim) {
						// sensitivity 0.5 gives factor 21, and the range 0 to 1 gives 5 to 37.
						float factor = 32f * sensitivity + 5f;
						
						// Each delta's sign flips with the side of the white ball the finger is
						// on, so circling the ball turns the aim in one steady direction.
						float diffX = y/scale > whitePos.y ? downX - x : x - downX;
						float diffY = x/scale < whitePos.x ? downY - y : y - downY;
						
						float rotAngle = (diffX / tableHeight + diffY / tableWidth) * factor;
						
						if (rotAngle != 0) {
							// Raising |rotAngle| to the power 1.5 and keeping its sign makes small
							// drags turn finely and large ones faster. For example, 10 px on
							// tableHeight 686 with factor 21 gives 0.306, which becomes 0.169.
							float signum = Math.abs(rotAngle) / rotAngle;
							rotAngle = (float)Math.pow(Math.abs(rotAngle), 1.5) * signum;
						}
						
						aim.setAngle(rotAngle + aim.getAngle());
					} else {
						float clickX = x - whitePos.x * scale;
						float clickY = y - whitePos.y * scale;

						aim = new Vect(clickX, clickY);
						aim.normalize();
					}
					
					setAim(aim);
				}
				// In multiplayer, the aim is sent once, on release, as g:aim:x:y.
				if (game.gameType == GameType.MP && event.getAction() == MotionEvent.ACTION_UP) {
					messageSender.send("g:aim:" + aim.x + ":" + aim.y);
				}
				break;
			}
				
			downX = x;
			downY = y;
		}
		return true;
	}

	@Override
	public void resumeView() {
		super.onResume();
		addTouchListener(this);
	}

	@Override
	public void pauseView() {
		super.onPause();
	}

	private Vect aim = new Vect(0, -1);
	private final float tableHeight;
	private final float tableWidth;
	private long lastSendTime = 0L;
	private long touchStartTime = 0L;
	private float downX;
	private float downY;
	@Override
	public Vect getAim() {
		return aim;
	}
	
	public void setPosPlaceWhite(Vect newWpos) {
	}

	@Override
	public TableRenderer getRenderer() {
		return renderer;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The long side, tableWidth, lies horizontally in landscape and vertically otherwise.
		setMeasuredDimension((int)(landscape ? tableWidth : tableHeight), 
				(int)(landscape ? tableHeight : tableWidth));
	}

	@Override
	public void setDrawPlaceWhiteArrows(boolean b) {
		renderer.setDrawPlaceWhiteArrows(b);
	}

	@Override
	public void setDrawBreak(boolean b) {
		getRenderer().setDrawBreakLine(b);
	}
	
	@Override
	public void setDrawCue(boolean b) {
		getRenderer().setDrawAimLine(b);
	}

	@Override
	public void setCurrShootFact(float shootFactor) {
		renderer.setShootFactor(shootFactor);
	}

	@Override
	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

	public void setCueVisible(boolean cueVisible) {
		renderer.setDrawAimLine(cueVisible);
	}

	@Override
	public void adjustAim(float angleDiff) {
		aim = aim.alterAngle(angleDiff);
		setAim(aim);
	}

	@Override
	public void setAim(Vect aim) {
		renderer.setAimAngle(aim.getAngle());
		// Storing a clone keeps the caller's vector and this.aim from sharing state; onTouch
		// changes this.aim in place through setAngle.
		this.aim = aim.clone();
	}

	@Override
	public void setSensitivity(float sensitivity) {
		this.sensitivity = sensitivity;
	}
	
	@Override
	public void stopDrawing() {
	}

	@Override
	public void setGame(Game game) {
		this.game = game;
		// The table is cached because onTouch reads its status and white ball on every event.
		this.table = this.game.getTable();
	}

	@Override
	public void setBalls(Ball[] balls) {
		renderer.setBalls(balls);
	}

	@Override
	public void setDirectAim(boolean b) {
		directAim  = b;
	}
}
