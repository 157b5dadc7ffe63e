/*
 * Draws the pool table with OpenGL ES 1.x, in order: table plane, one shadow per ball, optional
 * white-ball placement arrows, textured lit spheres, break line and cue. load() creates the
 * textures and sphere geometry, uploads the geometry to VBOs when the context is GL11 and
 * otherwise keeps client-side buffers, then notifies the ready listener; releaseResources() frees
 * the same objects. The shadow pass in drawScene stores each drawn ball's position in
 * ballXs/ballYs, and the ball pass reads those values by the same index, so setBalls must run
 * before any ball appears. TableView's setters only flip fields that drawScene reads on each
 * frame.
 */
package com.zallevia.pool.gl;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zallevia.game.Ball;
import com.zallevia.game.Ball.BallType;
import com.zallevia.lib.Vect;
import com.zallevia.log.PoolLog;
import com.zallevia.opengl2d.BoundType;
import com.zallevia.opengl2d.GLImage;
import com.zallevia.pool.R;
import com.zallevia.pool.gameview.TableReadyListener;
import com.zallevia.render.GameSurface;
import com.zallevia.render.GlBuffers;
import com.zallevia.render.GLRenderer;
import com.zallevia.render.SphereLoader;
import com.zallevia.render.TextureLoader;
import com.zallevia.render.TiledPlane;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TableRenderer extends GLRenderer {
	private final Context context;
	private Ball[] balls = null;
	private float[] ballXs, ballYs; // ball positions taken in the shadow pass and reused for drawing the balls
	private Ball whiteBall = null;
	private TiledPlane tableImage;
	private CueStick aimLineRenderer;
	
	/**
	 * When true, setProjection widens the ortho view to 61.4 units across and drawScene rotates
	 * the table by -90 degrees to fill it.
	 */
	private boolean flipped = false;
	private boolean drawBreakLine = false, drawPlaceWhiteArrows = false;
	private LineQuad breakLineRenderer = null;
	private ShadowQuad shadowRenderer;
	private boolean drawAimLine = false;
	private float shootFactor = 0f;
	private float aimAngle = 0;

	/**
	 * Set only by load() on a GL11 context; the client-side geometry buffers are nulled at that
	 * point, so drawScene must take the VBO path whenever this is true.
	 */
	private boolean buffered = false;
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	/**
	 * indexCount is the number of sphere indices passed to each glDrawElements call.
	 */
	private int vboNormals, vboTexCoords, vboIndices, vboVertices, indexCount;
	private FloatBuffer texCoordBuffer;
	private FloatBuffer normalBuffer;
	/**
	 * Maps each BallType to the GL texture name that load() created for it.
	 */
	private Map<BallType, Integer> textures = new HashMap<BallType, Integer>();
	
	private GLImage arrowImage;
	private TableReadyListener listener;

	public TableRenderer(Context context, GameSurface gameSurface, TableReadyListener listener, boolean flipped) {
		super(gameSurface);
		this.context = context;
		this.flipped = flipped;
		this.listener = listener;
	}

	/**
	 * A w of 0 makes light 0 directional along +z, while light 1 (w = 1) is a positional light at
	 * the given table coordinates.
	 */
	final float[] light0Position = { 0f, 0f, 1f, 0f };
	final float[] light0Ambient = { 0.03f, 0.03f, 0.03f, 1f };
	final float[] light0Diffuse = { 1.55f, 1.55f, 1.55f, 1f };
	final float[] light0Specular = { 0f, 0f, 0f, 1f };
	
	final float[] light1Position = { 17.15f, 30.7f, 18f, 1f };
	final float[] light1Ambient = { .45f, .45f, .45f, 1f };
	final float[] light1Diffuse = { 1f, 1f, 1f, 1f };
	final float[] light1Specular = { 1.3f, 1.3f, 1.3f, 1f };
	
	private final float[] materialAmbient = { 0f, 0f, 0f, 1f };
	private final float[] materialDiffuse = { 0f, 0f, 0f, 1f };
	private final float[] materialSpecular = { 1f, 1f, 1f, 1f };
	private final float[] materialShininess = { 8 };

	@Override
	protected void initGL(GL10 gl) {
	    // dark brown background
	    gl.glClearColor(26f/255f, 18f/255f, 5f/255f, 1);
	    
	    /**
	     * Enable Lighting and two Lights
	     */
		// Setup Light 0 (Low Ambient, Bright Diffuse, No Specular)
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, light0Position, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, light0Ambient, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, light0Diffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, light0Specular, 0);

		// Setup Light 1
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, light1Position, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, light1Ambient, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, light1Diffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPECULAR, light1Specular, 0);

		gl.glEnable(GL10.GL_LIGHTING);

		// Defines Material properties
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, materialAmbient, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, materialDiffuse, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, materialSpecular, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, materialShininess, 0);

		// clockwise front
	    gl.glFrontFace(GL10.GL_CW);
	    // we do not show backside
	    gl.glEnable(GL10.GL_CULL_FACE);
	    // With GL_COLOR_MATERIAL at its default mode, ambient and diffuse follow the current
	    // glColor, so only the specular and shininess values above take effect.
	    gl.glEnable(GL10.GL_COLOR_MATERIAL);
	
	    gl.glColor4f(0.5f, 0.5f, 0.5f, 1f);
	    
	    // Define blend function for transparency
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glEnable(GL10.GL_BLEND);
	    
	    //enabling textures
	    gl.glEnable(GL10.GL_TEXTURE_2D); 
	    
	    gl.glShadeModel(GL10.GL_SMOOTH);

	    // With no depth test, draw order alone decides overlap, which is why drawScene draws the
	    // table, shadows, arrows, balls and cue in that order.
	    gl.glDisable(GL10.GL_DEPTH_TEST);
	    
	    gl.glDisable(GL10.GL_ALPHA_TEST);
	    gl.glDisable(GL10.GL_FOG);
	    gl.glDisable(GL10.GL_DITHER);
	    gl.glDisable(GL10.GL_STENCIL_TEST);

	    // Fast perspective calculations
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	    gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST);
	    
	    // These client states are enabled once here; both drawing paths in drawScene depend on
	    // them.
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
	}

	@Override
	protected void setProjection(GL10 gl) {
		// The projection keeps the table's 61.4-unit side along the long axis and stretches the
		// other axis to the view's aspect. For example, a 480x800 portrait view gives factor 1.667
		// and glWidth 61.4/1.667 = 36.84. Passing bottom > top makes y grow downward, as screen
		// coordinates do.
		float factor = (float)viewHeight / (float)viewWidth;
		
		if (flipped) {
			gl.glOrthof(0, 61.4f, 61.4f / ((float)viewWidth / (float)viewHeight), 0, -10f, 10f);
		} else {
			float glWidth = 61.4f / factor;
			gl.glOrthof(0, glWidth, 61.4f, 0, -10f, 10f);
			PoolLog.logDebug("GLTableView: glWidth " + glWidth);
		}
	}

	public void setAimAngle(float aimAngle) {
		this.aimAngle = aimAngle;
	}
	
	@Override
	protected void prepare(GL10 gl) {
	}

	/**
	 * The position arrays are sized to the ball array. whiteBall ends up as the last WHITE ball in
	 * the array and is used for the placement arrows and the cue.
	 */
	public void setBalls(Ball[] balls) {
		ballXs = new float[balls.length];
		ballYs = new float[balls.length];
		this.balls = balls;
		
		for (Ball bx : balls) {
			switch (bx.bt) {
			case WHITE:
				whiteBall = bx;
				break;
			}
		}
		
		if (whiteBall == null) {
			PoolLog.logError("GLRenderer: b_white still null!");
		}
	}

	public void setShootFactor(float shootFactor) {
		this.shootFactor  = shootFactor;
	}

	@Override
	public void load(GL10 gl){
		// The plane measures 34.3 by 61.4, the same units used by the projection and by ball
		// positions.
		tableImage = new TiledPlane(context, gl, R.drawable.table_plane, 256, 34.3f, 61.4f);
		
		SphereLoader sl = new SphereLoader(context, "sphere_ico_low.obj");
		vertexBuffer = sl.getVertexBuffer();
    	normalBuffer = sl.getNormalBuffer();
    	texCoordBuffer = sl.getTexCoordBuffer();
    	
    	indexBuffer = sl.getIndexBuffer();
    	indexCount = sl.getIndexCount();
    	
		arrowImage = new GLImage(gl, BitmapFactory.decodeResource(context.getResources() , R.drawable.arrows_place_white), BoundType.WIDTH, 6.6000004f);
    	
    	// B1..B15 use tex_balls0000..0014 in order, and WHITE uses tex_balls0015.
    	for (BallType bt : BallType.values()) {
    		switch (bt) {
			case B1: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0000)); break;
			case B2: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0001)); break;
			case B3: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0002)); break;
			case B4: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0003)); break;
			case B5: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0004)); break;
			case B6: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0005)); break;
			case B7: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0006)); break;
			case B8: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0007)); break;
			case B9: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0008)); break;
			case B10: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0009)); break;
			case B11: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0010)); break;
			case B12: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0011)); break;
			case B13: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0012)); break;
			case B14: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0013)); break;
			case B15: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0014)); break;
			case WHITE: textures.put(bt, TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_balls0015)); break;
			default: break;
			}
    	}
		
		
		// When the context supports GL11, the geometry goes into GPU buffers and each client
		// buffer reference is dropped right after its upload.
		if (gl instanceof GL11) {
			GL11 gl11 = (GL11)gl;
			
			vboVertices = GlBuffers.createVertexBuffer(gl11, vertexBuffer);
			vertexBuffer = null;
			vboTexCoords = GlBuffers.createVertexBuffer(gl11, texCoordBuffer);
			texCoordBuffer = null;
			vboNormals = GlBuffers.createVertexBuffer(gl11, normalBuffer);
			normalBuffer = null;
			vboIndices = GlBuffers.createIndexBuffer(gl11, indexBuffer);
			indexBuffer = null;
			
			buffered = true;
			PoolLog.logDebug("GL: arrays buffered");
		}
		
		this.shadowRenderer = new ShadowQuad(gl, context);
		this.breakLineRenderer = new LineQuad(gl, context);
		this.aimLineRenderer = new CueStick(gl, context);
		
		// The listener is cleared after one call, so a later load() (for example after the context
		// is recreated) does not report readiness again.
		if (listener != null) {
			listener.onTableReady();
			listener = null;
		}
	}
	
	public void setDrawAimLine(boolean drawAimLine) {
		this.drawAimLine = drawAimLine;
	}
	
	@Override
	protected void releaseResources(GL10 gl) {
		arrowImage.release(gl);
		tableImage.releaseTextures(gl);
		
		shadowRenderer.releaseTexture(gl);
		aimLineRenderer.releaseTexture(gl);
		
		for (BallType bt : BallType.values()) {
			gl.glDeleteTextures(1, new int[] {textures.get(bt)}, 0);
		}
		
		// load() creates the four ball buffers anew on every reload.
		if (buffered) {
			// This cast holds because buffered becomes true only when load() received a GL11
			// instance.
			GL11 gl11 = (GL11)gl;
			GlBuffers.deleteBuffer(gl11, vboVertices);
			GlBuffers.deleteBuffer(gl11, vboTexCoords);
			GlBuffers.deleteBuffer(gl11, vboNormals);
			GlBuffers.deleteBuffer(gl11, vboIndices);
		}
	}
	
	public void setDrawBreakLine(boolean drawBreakLine) {
		this.drawBreakLine = drawBreakLine;
	}

	@Override
	public void drawScene(GL10 gl) {
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	    gl.glLoadIdentity();
	    
	    // Rotating by -90 maps (x, y) to (y, -x), and the translation adds 34.3. So table point
	    // (x, y) lands at (y, 34.3 - x), and the 61.4-unit long side runs across the flipped view.
	    if (flipped) {
	    	gl.glTranslatef(0, 34.3f, 0);
	    	gl.glRotatef(-90f, 0, 0, 1f);
	    }
	    
		// ------------------- TABLE
		gl.glColor4f(1f, 1f, 1f, 1f);
		
		// GL_REPLACE draws the table with its texture colours only, unaffected by lighting or the
		// current colour.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
	    
		gl.glPushMatrix();
		gl.glTranslatef(tableImage.getWidth() / 2, tableImage.getHeight() / 2, 0);
		tableImage.draw(gl);
		gl.glPopMatrix();

		// ------------------- END, TABLE
		
		
	    // ------------------- SHADOWS
		if (balls != null ) {
			shadowRenderer.bindBuffers(gl);
			for (short i = 0; i < balls.length; i++) {
				Ball ball = balls[i];
				
				// Pocketed balls are skipped unless PocketAnimator is still running for them, so
				// the slide and fade stay visible.
				if (!ball.isPocketAnimation && ball.isPocketed()) {
					continue;
				}
				// The ball's opacity also fades its shadow.
				gl.glColor4f(1f, 1f, 1f, ball.opacity);
				
				Vect midPos = ball.getMidPos();
				shadowRenderer.draw(gl, midPos.x, midPos.y);
				
				// Indices of skipped balls keep stale values, but the ball pass skips the same
				// indices, so those values are never drawn.
				ballXs[i] = midPos.x;
				ballYs[i] = midPos.y;
			}
			
			if (drawPlaceWhiteArrows && whiteBall != null) {
				// Additive blending makes the arrows brighten the table. The glBlendFunc after
				// the arrows restores the blend set in initGL.
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				gl.glColor4f(1f, 1f, 1f, 1f);
				
				Vect midPos = whiteBall.getMidPos();
				gl.glPushMatrix();
				{
					gl.glTranslatef(midPos.getX(), midPos.getY(), 0f);

					arrowImage.draw(gl);
				}
				gl.glPopMatrix();
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}
		}
		// ------------------- END, SHADOWS
		
		// ------------------- BALLS
	    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	    
	    // light 0 is only on while drawing the balls and the cue
	    gl.glEnable(GL10.GL_LIGHT0);

	    if (balls != null && ballXs != null && ballYs != null) {
			if (buffered) {
				GL11 gl11 = (GL11)gl;
				
				// With a buffer bound, each pointer argument is a byte offset into that buffer, so
				// 0 means the start. The bound element buffer makes the last glDrawElements
				// argument an offset as well.
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboVertices);
				gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
				
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboNormals);
				gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboTexCoords);
				gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);

				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboIndices);
				
				
				for (short i = 0; i < balls.length; i++) {
					Ball ball = balls[i];
					
					if (!ball.isPocketAnimation && ball.isPocketed()) {
						continue;
					}
					
					gl.glColor4f(1f, 1f, 1f, ball.opacity);
					
					gl11.glBindTexture(GL10.GL_TEXTURE_2D, textures.get(ball.bt));
			    	
					gl11.glPushMatrix();
					
					gl11.glTranslatef(ballXs[i], ballYs[i], 0);
					// The ball's rotation matrix is applied after the translation, so the sphere
					// turns in place at its position.
					gl11.glMultMatrixf(ball.getRotmatrix(), 0);
					
					// Render all faces
					gl11.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
					
					gl11.glPopMatrix();
				}
	    		
		    	// Unbinding makes any later client-side pointers be read as memory again instead
		    	// of as offsets into these buffers.
		    	gl11.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			} else {
				// The non-VBO path issues the same draw calls using the NIO buffers that load()
				// kept.
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
	  			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
	  			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
	  			
				for (short i = 0; i < balls.length; i++) {
					Ball ball = balls[i];
					
					if (!ball.isPocketAnimation && ball.isPocketed()) {
						continue;
					}
					
					gl.glColor4f(1f, 1f, 1f, ball.opacity);
	    		
	  				gl.glPushMatrix();
	    			
	  				gl.glTranslatef(ballXs[i], ballYs[i], 0);
	  				gl.glMultMatrixf(ball.getRotmatrix(), 0);
	  				
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.get(ball.bt));
				    	
					gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
				    
	    			gl.glPopMatrix();
	    		}
	  		}
	    }
	    
	    // Resetting to opaque white keeps a fading ball's alpha from carrying into the break line
	    // and cue.
	    gl.glColor4f(1f, 1f, 1f, 1f);
	    
	    if (drawBreakLine) {
	    	breakLineRenderer.draw(gl);
	    }
	    if (drawAimLine && whiteBall != null) {
	    	Vect whitePos = whiteBall.getMidPos();
	    	// The cue is placed at the white ball, turned 90 degrees back from the aim angle. Its
	    	// last argument grows with shootFactor; for example, 0.4 gives 2.
	    	aimLineRenderer.draw(gl, whitePos.x, whitePos.y, aimAngle - 90f, 5f * shootFactor);
	    }
	    
	    gl.glDisable(GL10.GL_LIGHT0);
	}

	public void setDrawPlaceWhiteArrows(boolean drawPlaceWhiteArrows) {
		this.drawPlaceWhiteArrows = drawPlaceWhiteArrows;
	}
}
