/*
 * Draws a 4 by 4 textured shadow square with the tex_shadow texture, centred on a given point.
 * bindBuffers sets the texture and array pointers; draw only translates and issues the indexed
 * draw. bindBuffers must therefore run before a series of draw calls, and again whenever other
 * code has rebound the texture or pointers. releaseTexture frees the GL texture.
 */
package com.zallevia.pool.gl;

import android.content.Context;

import com.zallevia.pool.R;
import com.zallevia.render.GlBuffers;
import com.zallevia.render.TextureLoader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ShadowQuad {
  /**
   * Corners at plus and minus 2 make the square 4 units wide and centred on the origin, so draw's
   * x and y mark its middle.
   */
  private static final float vertices[] = {
    -2, 2, 0,
    2, 2, 0,
    2, -2, 0,
    -2, -2, 0
  };

  private static final float normals[] = {
    0, 0, 1,
    0, 0, 1,
    0, 0, 1,
    0, 0, 1
  };

  private static final float texCoords[] = {
    0, 0,
    1, 0,
    1, 1,
    0, 1
  };

  /**
   * Two triangles sharing the diagonal from vertex 0 to vertex 2 cover the square.
   */
  private static final short indices[] = { 2, 1, 0, 0, 3, 2 };
  
  private final FloatBuffer vertexBuffer;
  private final FloatBuffer normalBuffer;
  private final FloatBuffer texCoordBuffer;
  private final ShortBuffer indexBuffer;
  
  private final int textureId;
  
  public ShadowQuad(GL10 gl, Context context) {
    vertexBuffer = GlBuffers.toFloatBuffer(vertices);
    normalBuffer = GlBuffers.toFloatBuffer(normals);
    texCoordBuffer = GlBuffers.toFloatBuffer(texCoords);
    indexBuffer = GlBuffers.toShortBuffer(indices);

    textureId = TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_shadow);    
  }
  
  public void bindBuffers(GL10 gl) {
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
    
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
  }
  
  public void draw(GL10 gl, float x, float y) {
    gl.glPushMatrix();
    
      // The translation sits between push and pop, so each shadow's offset does not carry over
      // into the next call.
      gl.glTranslatef(x, y, 0.1f);
      gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    
    gl.glPopMatrix();
  }
  
  /**
   * After this call the stored id no longer names a live texture, so bindBuffers and draw should
   * not be used again.
   */
  public void releaseTexture(GL10 gl) {
    gl.glDeleteTextures(1, new int[] { textureId }, 0);
  }
}
