/*
 * Copies Java arrays into direct NIO buffers in native byte order and uploads such buffers into
 * OpenGL buffer objects with static-draw usage, returning the buffer handles. Each upload binds
 * the new buffer, fills it, then unbinds, so no buffer stays bound afterward; deleteBuffer frees a
 * handle.
 */
package com.zallevia.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Utility functions for using VBOs.
 *
 */
public class GlBuffers {

	private static synchronized int genBuffer(GL11 gl) {
		IntBuffer buffer = IntBuffer.allocate(1);
		// Gets one unused buffer name from GL; it holds no data until bound and filled.
		gl.glGenBuffers(1, buffer);
		return buffer.get(0);
	}

	/**
	 * @return OpenGL vertex buffer handle.
	 */
	public synchronized static int createVertexBuffer(GL11 gl,
			FloatBuffer floatBuffer) {
		int buffer = genBuffer(gl);

		// Size in bytes is four times larger because of floats.
		int sizeInBytes = 4 * floatBuffer.capacity();

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, buffer);
		gl.glBufferData(GL11.GL_ARRAY_BUFFER, sizeInBytes, floatBuffer,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		return buffer;
	}

	/**
	 * @return OpenGL index buffer handle.
	 */
	public synchronized static int createIndexBuffer(GL11 gl,
			ShortBuffer shortBuffer) {
		int buffer = genBuffer(gl);

		// Short has two bytes.
		int sizeInBytes = 2 * shortBuffer.capacity();

		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, buffer);
		gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, sizeInBytes, shortBuffer,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		return buffer;
	}

	/* HELPERS */

	public synchronized static FloatBuffer toFloatBuffer(float[] array) {
		// ( # of values * 4 bytes per float)
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(array.length * 4);
		// Native order makes the bytes match what GL reads on this device; the position is reset
		// below so reading starts at the first value.
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = vertexByteBuffer.asFloatBuffer();
		floatBuffer.put(array);
		floatBuffer.position(0);
		return floatBuffer;
	}

	public synchronized static ShortBuffer toShortBuffer(short[] array) {
		// ( # of values * 2 bytes per short)
		ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(array.length * 2);
		indexByteBuffer.order(ByteOrder.nativeOrder());
		ShortBuffer shortBuffer = indexByteBuffer.asShortBuffer();
		shortBuffer.put(array);
		shortBuffer.position(0);
		return shortBuffer;
	}

	public static void deleteBuffer(GL11 gl, int bufferToDelete) {
		int[] toDelete = new int[1];
		toDelete[0] = bufferToDelete;
		gl.glDeleteBuffers(1, toDelete, 0);
	}

}
