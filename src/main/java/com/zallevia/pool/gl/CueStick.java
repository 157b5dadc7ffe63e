package com.zallevia.pool.gl;

import android.content.Context;
import android.graphics.Bitmap;

import com.zallevia.opengl2d.BoundType;
import com.zallevia.opengl2d.GLImage;
import com.zallevia.pool.R;
import com.zallevia.render.GlBuffers;
import com.zallevia.render.TextureLoader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CueStick {
  /**
   * The aiming line: 0.16 wide and 61.4 long, starting at the local origin and running along +y.
   */
  private static final float vertices[] = {
    -.08f, 61.4f, 0,
    .08f, 61.4f, 0,
    .08f, 0, 0,
    -.08f, 0, 0,
  };
  
  private static final float normals[] = {
    0, 0, 1,
    0, 0, 1,
    0, 0, 1,
    0, 0, 1
  };
  
  private static final short indices[] = {        
    0, 3, 2,
    2, 1, 0
  };
  
  private static final float texCoords[] = {
    0, 0,
    1, 0,
    1, 1,
    0, 1
  };
  
  private FloatBuffer vertexBuffer;
  private ShortBuffer indexBuffer;
  private FloatBuffer normalBuffer;
  private FloatBuffer texCoordBuffer;
  private GLImage cueImage;

  private int textureId;
  
  public CueStick(GL10 gl, Context context) {
    vertexBuffer = GlBuffers.toFloatBuffer(vertices);
    indexBuffer = GlBuffers.toShortBuffer(indices);
    normalBuffer = GlBuffers.toFloatBuffer(normals);
    texCoordBuffer = GlBuffers.toFloatBuffer(texCoords);
    
    textureId = TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_line);
    
    Bitmap cueBitmap = TextureLoader.loadBitmapResource(context, R.drawable.cuestick_gl);
    cueImage = new GLImage(gl, cueBitmap, BoundType.WIDTH, 0.8f);
    
  }
  
  /**
   * Deletes only the line texture. Call it on the GL thread with the context that loaded it.
   */
  public void releaseTexture(GL10 gl) {
    gl.glDeleteTextures(1, new int[] { textureId }, 0);
  }
  
  public void draw(GL10 gl, float x, float y, float angle, float pullBack) {
    gl.glPushMatrix();
    {
      // z 1.0 lifts the cue above the shadows drawn at z 0.1. angle is in degrees about the z axis.
      gl.glTranslatef(x, y, 1.0f);
      gl.glRotatef(angle, 0, 0, 1);
      
      // cue image, moved back from the ball by pullBack
      gl.glPushMatrix();
      {
        // The image center is pushed back by half its height plus pullBack plus 1.485, so its
        // near end sits 1.485 + pullBack behind the pivot. Example: height 40 and pullBack 2 put
        // the center at -23.485 and the near end at -3.485.
        gl.glTranslatef(0, -(cueImage.getHeight() / 2.0f + pullBack + 1.485f), 0.0f);
        cueImage.prepare(gl);
        cueImage.draw(gl);
      }
      gl.glPopMatrix();
    
      // aiming line
      gl.glPushMatrix();
      {
        // The line starts 1.485 ahead of the pivot, mirroring the cue's gap.
        gl.glTranslatef(0, 1.485f, 0.0f);
  
        // Pointers are rebound after the cue image draw so the line uses this mesh's arrays.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
      }
      gl.glPopMatrix();
    }
    gl.glPopMatrix();
  }
}
