/*
 * Holds an indexed triangle mesh made of 3-float positions, normals, 2-float texture coordinates
 * and unsigned-short indices, and draws it with OpenGL ES 1.x. When the GL given to the
 * constructor is a GL11, the data is uploaded once into buffer objects, and later pointer calls
 * pass byte offsets into the bound buffer. Otherwise the pointers go straight to the NIO buffers.
 * draw sets the arrays, binds the optional texture, draws and unbinds. release frees the buffers
 * and the texture.
 */
package com.zallevia.render;

import android.os.Build;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class BufferedMesh  {

    /**
     * Buffer object ids; they are meaningful only in VBO mode and are reset to 0 by release.
     */
    private int vertexVbo;
    private int normalVbo;
    private int texCoordVbo;
    private int indexVbo;
    /**
     * The NIO buffers are kept in both modes, but only the client-array path reads them when
     * drawing.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    private FloatBuffer texCoordBuffer;
    private int textureId;

    /**
     * The number of indices passed to glDrawElements, e.g. 6 for a two-triangle quad.
     */
    private final int indexCount;
    private boolean useVbo = false;
    private boolean hasTexture = false;
    private ShortBuffer indexBuffer = null;

    public BufferedMesh(GL10 gl, FloatBuffer vertexBuffer,
                        FloatBuffer normalBuffer,
                        FloatBuffer texCoordBuffer,
                        ShortBuffer indexBuffer, int indexCount) {

        this.indexCount = indexCount;

        // The mode is fixed here. In VBO mode every later method casts its gl argument to GL11, so
        // it must be given a GL11.
        if (gl instanceof GL11 && gl != null) {
            useVbo = true;
            GL11 gl11 = (GL11)gl;

            // All four buffers are created, including texture coordinates for a mesh that never
            // gets a texture.
            vertexVbo = GlBuffers.createVertexBuffer(gl11, vertexBuffer);
            normalVbo = GlBuffers.createVertexBuffer(gl11, normalBuffer);
            texCoordVbo = GlBuffers.createVertexBuffer(gl11, texCoordBuffer);
            indexVbo = GlBuffers.createIndexBuffer(gl11, indexBuffer);
        }

        this.vertexBuffer = vertexBuffer;
        this.normalBuffer = normalBuffer;
        this.texCoordBuffer = texCoordBuffer;
        this.indexBuffer = indexBuffer;
    }

    public void setTexture(int textureId) {
        // After this the mesh owns the texture: release deletes it.
        hasTexture = true;
        this.textureId = textureId;
    }

    public void applyVertices(GL10 gl) {
        if (!useVbo) {
            gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
        } else {
            GL11 gl11 = (GL11)gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVbo);

            // With an array buffer bound, the last argument is a byte offset into that buffer, so
            // the bind above must come first.
            gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        }
    }

    public void bindTexture(GL10 gl, int textureId) {
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
    }

    public void applyNormals(GL10 gl) {
        if (!useVbo) {
            gl.glNormalPointer(GL11.GL_FLOAT, 0, normalBuffer);
        } else {

            GL11 gl11 = (GL11)gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVbo);

            gl11.glNormalPointer(GL11.GL_FLOAT, 0, 0);
        }
    }

    public void applyTexCoords(GL10 gl) {

        // Texture coordinates are set only after setTexture has been called.
        if (hasTexture) {
            if (!useVbo) {
                gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);
            } else {
                GL11 gl11 = (GL11)gl;
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texCoordVbo);

                gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
            }
        }
    }

    public void drawIndices(GL10 gl) {
        if (!useVbo) {

            // Unsigned-short indices limit the mesh to vertex indices 0 to 65535.
            gl.glDrawElements(GL11.GL_TRIANGLES, indexCount,
                    GL11.GL_UNSIGNED_SHORT, indexBuffer);

        } else {

            GL11 gl11 = (GL11)gl;
            // The element buffer is bound separately from the array buffers, and the final 0 is an
            // offset into it.
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
            gl11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0);
        }
    }

    /**
     * Clearing both bindings returns GL to client-array mode, so a later caller that passes NIO
     * buffers, such as TiledPlane.draw, is not read as offsets into this mesh's buffers.
     */
    public void unbindBuffers(GL10 gl) {
        if (useVbo) {
            GL11 gl11 = (GL11)gl;
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    public void applyArrays(GL10 gl) {
        applyVertices(gl);
        applyNormals(gl);
        applyTexCoords(gl);
    }

    public void applyTexture(GL10 gl) {
        if (hasTexture)
            bindTexture(gl, this.textureId);
    }

    /**
     * Arrays and texture must be set before drawIndices reads them.
     */
    public void draw(GL10 gl) {
        applyArrays(gl);

        applyTexture(gl);

        drawIndices(gl);

        // leave no buffer bound after drawing
        unbindBuffers(gl);
    }

    public void release(GL10 gl) {
        if (useVbo) {
            int[] bufferIds =  { vertexVbo,
                                 normalVbo,
                                 texCoordVbo,
                                 indexVbo };

            GL11 gl11 = (GL11)gl;
            /*gl10 doesnt have buffer functions and the GL10 interface is used in
            tons of places, so we need to use the capabilities of a gl11
            capable hardware.*/

            if (Build.VERSION.SDK_INT >= 7) {
                for (int id: bufferIds) {
                    GlBuffers.deleteBuffer(gl11, id);
                }
            }

            vertexVbo = 0;
            normalVbo = 0;
            texCoordVbo = 0;
            indexVbo = 0;

        } else {
            // In client-array mode there is nothing on the GL side to free, so dropping the
            // references lets the data be garbage-collected.
            vertexBuffer = null;
            normalBuffer = null;
            texCoordBuffer = null;
            indexBuffer = null;
        }

        if (hasTexture) {
            int[] textures = new int[1];
            textures[0] = textureId;
            // The mesh cannot be drawn after this, since its buffers and texture are gone.
            gl.glDeleteTextures(1, textures,0);
        }
    }
}
