/*
 * Draws one fixed, textured line quad in model space with the tex_line texture. The constructor
 * turns the static arrays into GL buffers and loads the texture. draw binds them and issues a
 * single indexed triangle draw. It does not enable the vertex, normal or texture-coordinate client
 * arrays, so those must already be enabled when it is called.
 */
package com.zallevia.pool.gl;

import android.content.Context;

import com.zallevia.pool.R;
import com.zallevia.render.GlBuffers;
import com.zallevia.render.TextureLoader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LineQuad {
  /**
   * A rectangle from x 3 to 31.3 and y 47.5 to 47.8, giving a strip 28.3 long and 0.3 thick.
   */
  private static final float[] vertices = {
    3.f, 47.8f, 0,
    31.3f, 47.8f, 0,
    31.3f, 47.5f, 0,
    3.f, 47.5f, 0  
  };
  
  private static final float[] normals = {
    0, 0, 1,
    0, 0, 1,
    0, 0, 1,
    0, 0, 1  
  };
  
  /**
   * Triangles 2-1-0 and 0-3-2 share the diagonal from vertex 0 to vertex 2 and together cover the
   * whole quad.
   */
  private static final short[] indices = { 2, 1, 0, 0, 3, 2 };
  
  /**
   * Vertex 0 maps to texture corner (0,0) and vertex 2 to (1,1), so the texture is stretched once
   * across the strip.
   */
  private static final float texCoords[] = {
    0, 0,
    1, 0,
    1, 1,
    0, 1  
  };

  private FloatBuffer vertexBuffer;
  private FloatBuffer normalBuffer;
  private FloatBuffer texCoordBuffer;
  
  private ShortBuffer indexBuffer;
  
  private int textureId;
  
  public LineQuad(GL10 gl, Context context) {
    vertexBuffer = GlBuffers.toFloatBuffer(vertices);
    normalBuffer = GlBuffers.toFloatBuffer(normals);
    texCoordBuffer = GlBuffers.toFloatBuffer(texCoords);
    indexBuffer = GlBuffers.toShortBuffer(indices);
    
    textureId = TextureLoader.loadTextureFromResource(gl, context, R.drawable.tex_line);
  }
  
  public void draw(GL10 gl) {
    gl.glPushMatrix();
    
    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

    gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    
    gl.glPopMatrix();
  }
}
