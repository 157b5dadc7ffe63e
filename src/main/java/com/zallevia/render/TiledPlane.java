/*
 * Cuts a bitmap into square tiles of tileSize pixels, uploads each tile as its own GL texture, and
 * draws them as a grid that covers width by height world units centred on the origin. One quad of
 * tileWidth by tileHeight is shared by all tiles. draw moves it into place with relative
 * translations and binds each tile's texture in turn. The constructor recycles the bitmap it is
 * given. releaseTextures deletes the per-tile textures.
 */
package com.zallevia.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TiledPlane  {
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;
    private final FloatBuffer texCoordBuffer;
    private final ShortBuffer indexBuffer;

    /**
     * Every normal points along +z, toward a viewer looking down the -z axis.
     */
    private static final float normalData[] = { 0.0f,  0.0f, 1.0f,
                                                0.0f,  0.0f, 1.0f,
                                                0.0f,  0.0f, 1.0f,
                                                0.0f,  0.0f, 1.0f };

    /**
     * Two triangles, 0-3-2 and 1-0-2, both counterclockwise when seen from +z, e.g.
     * (0,h)→(0,0)→(w,0).
     */
    private static final short indexData[] = { 0, 3, 2,
                                               1, 0, 2 };

    /**
     * t=0 goes to the top vertices because GLUtils uploads the bitmap's top row first, so each
     * tile appears upright.
     */
    private static final float texCoordData[] = { 0.0f, 0.0f,
                                                  1.0f, 0.0f,
                                                  1.0f, 1.0f,
                                                  0.0f, 1.0f };

    private final float[] vertices;
    private final float width;
    private final float height;
    private final float tileWidth;
    private final float tileHeight;
    private final int tilesHori;
    private final int tilesVert;
    private final int[][] textures;

    public TiledPlane(Context context, GL10 gl, int resId, int tileSize, float width, float height) {
        this(context, gl, BitmapFactory.decodeResource(context.getResources(), resId), tileSize, width, height);
    }

    // gegeben ist breite/höhe
    //breite einer tile muss auch von anfang an berücksichtigt werden... also sollte das bei der erstellung der rects passieren

    public TiledPlane(Context context, GL10 gl, Bitmap bitmap, int tileSize, float width, float height) {
        this.width = width;
        this.height = height;
        // Counts round up, e.g. a 1000-pixel-wide bitmap with 256-pixel tiles gives ceil(3.906) =
        // 4 columns.
        this.tilesHori = (int)Math.ceil((float)bitmap.getWidth() / tileSize);
        this.tilesVert = (int)Math.ceil((float)bitmap.getHeight() / tileSize);
        // World size of one full tile, e.g. width 10 over 1000/256 = 3.906 gives 2.56. The four
        // tiles then span 10.24, but the last tile's extra 24 pixels are transparent, so the
        // visible image spans exactly 10.
        this.tileWidth = width / ((float)bitmap.getWidth() / tileSize);
        this.tileHeight = height / ((float)bitmap.getHeight() / tileSize);
        this.textures = new int[tilesVert][tilesHori];

        // The quad runs from the origin to (tileWidth, tileHeight); draw moves it to each tile's
        // place.
        vertices = new float[] {
                0 , tileHeight, 0.0f,  // 0. left-top
                tileWidth,    tileHeight, 0.0f,  // 1. right-top
                tileWidth,      0, 0.0f,  // 2. right-bottom
                0 ,      0, 0.0f   // 3. left-bottom
        };

        // Dithering and filtering apply only to the canvas draw that builds padded edge tiles.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);

        for (int y = 0; y < tilesVert; y++) {
            for (int x = 0; x < tilesHori; x++) {
                int offsetX = x * tileSize;
                // Rows are counted from the bottom of the bitmap, so textures[0] is the bottom
                // row, matching ypos rising with y in draw. Example: height 600 with tile size 256
                // gives offsetY 344, then 88, then -168.
                int offsetY = bitmap.getHeight() - y * tileSize - tileSize;
                Bitmap tileBitmap;
                // its the border problem||||| we need to create a big enough bitmap and draw it on top of that
                if (offsetX + tileSize > bitmap.getWidth() || offsetY < 0) {
                    // The copy runs from the bitmap's top down to the tile's lower edge and from
                    // offsetX to the right edge. Example: offsetY -168 gives 88 rows.
                    int remainingHeight = offsetY + tileSize;
                    Bitmap remaining =
                            Bitmap.createBitmap(bitmap, offsetX,
                                    0,
                                    bitmap.getWidth() - offsetX,
                                    remainingHeight);
                    // A new ARGB_8888 bitmap starts fully transparent, so the padding is
                    // invisible.
                    tileBitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(tileBitmap);
                    // Drawing at tileSize minus the copy's height aligns its bottom with the
                    // tile's bottom. That offset is negative when the copy is taller than a tile,
                    // and the canvas clips everything outside this tile.
                    canvas.drawBitmap(remaining, 0, tileSize - remaining.getHeight(), paint);
                    // Bitmap.createBitmap can return the source itself when the region covers it
                    // whole, and the source is still needed for later tiles.
                    if (remaining != bitmap) {
                        remaining.recycle();
                    }
                } else {
                    tileBitmap =
                            Bitmap.createBitmap(bitmap, offsetX,
                                    offsetY,
                                    tileSize,
                                    tileSize, null, true);
                }

                int texture = TextureLoader.genTexture(gl);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                        GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

                // Clamping stops linear filtering from blending in texels from the opposite edge,
                // which would show as seams between adjacent tiles.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                        GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                        GL10.GL_CLAMP_TO_EDGE);

                // turn our android bitmap into a opengl texture
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tileBitmap, 0);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

                this.textures[y][x] = texture;

                // texImage2D has already copied the pixels to GL, so the tile bitmap can be
                // recycled.
                tileBitmap.recycle();
            }
        }

        vertexBuffer = GlBuffers.toFloatBuffer(vertices);
        normalBuffer = GlBuffers.toFloatBuffer(normalData);
        texCoordBuffer = GlBuffers.toFloatBuffer(texCoordData);
        indexBuffer = GlBuffers.toShortBuffer(indexData);

        Log.i("TiledPlane", "bmpWidth " + bitmap.getWidth() +
                " tileWidth " + tileWidth + " tileHeight " + tileHeight +
                " tilesHori " + tilesHori + " tilesVert " + tilesVert);

        // The caller's bitmap is recycled here and must not be used after construction.
        bitmap.recycle();
    }

    public float getHeight()
    {
        return this.height;
    }

    public void draw(GL10 gl) {

        float lastx = 0;
        float lasty = 0;

        // These calls pass NIO buffers directly, so no array buffer may be bound at this point;
        // BufferedMesh.draw unbinds its buffers for this reason.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        for (int y = 0; y < tilesVert; y++) {
            for (int x = 0; x < tilesHori; x++) {
                // This is the lower-left corner of tile (x, y); starting at -width/2 and -height/2
                // centres the plane.
                float xpos = -width / 2.0f + x * tileWidth;
                float ypos = -height / 2.0f + y * tileHeight;

                // Only the difference from the previous tile is applied, e.g. first -5, then +2.56
                // along x for width 10, so the tiles need no matrix push or pop.
                gl.glTranslatef(xpos - lastx, ypos - lasty, 0);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[y][x]);
                gl.glDrawElements(GL10.GL_TRIANGLES, indexData.length,
                        GL10.GL_UNSIGNED_SHORT, indexBuffer);
                lastx = xpos;
                lasty = ypos;
            }
        }

        // The translations so far add up to the last tile's position, so subtracting it restores
        // the modelview matrix, up to float rounding.
        gl.glTranslatef(-lastx, -lasty, 0);
    }

    public float getWidth() {
        return width;
    }

    public void releaseTextures(GL10 gl) {
        // Each tile's texture is deleted individually, but the ids stay in the textures array, so
        // draw must not be called afterwards.
        for (int y = 0; y < tilesVert; y++) {
            for (int x = 0; x < tilesHori; x++) {
                int[] textureIds = new int[1];
                textureIds[0] = textures[y][x];
                gl.glDeleteTextures(1, textureIds, 0);
            }
        }
    }
}
