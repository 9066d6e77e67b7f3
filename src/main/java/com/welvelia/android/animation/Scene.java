/*
 * Draws a 2×2 square centred on the origin in the plane z = 0, covered with one bitmap texture.
 * load must run on the thread whose GL context is current, before draw, because draw binds the
 * texture name that load stores in textures[0].
 */
package com.welvelia.android.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * What AnimatedGLView turns: one square, 2 units wide, centred on the origin, covered with an
 * image.
 */
public class Scene {

    /**
     * The four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * Triangles (0,1,2) and (1,2,3) cover the square, which is why draw asks for 4 vertices.
     */
    private static final float[] VERTICES = { -1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f };
    /**
     * The t values are inverted relative to y: the corners at y = -1 get t = 1 and those at y = 1
     * get t = 0. The bitmap's top row uploads as t = 0, so the image shows upright.
     */
    private static final float[] TEXTURE_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    private final FloatBuffer vertices = toBuffer(VERTICES);
    private final FloatBuffer textureCoords = toBuffer(TEXTURE_COORDS);
    private final int[] textures = new int[1];

    private static FloatBuffer toBuffer(float[] values) {
        // GL reads these arrays from native memory, so the buffer must be direct and in native
        // byte order, 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end of the buffer, and GL reads from the current
        // position, so it is reset to 0.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Loads the drawable textureId into a texture of the given GL context.
     */
    public void load(GL10 gl, Context context, int textureId) {
        // The bitmap is only needed until texImage2D has copied it into the texture, so it is
        // recycled right after the upload.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), textureId);
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    /**
     * Draws the textured square with the current model-view matrix.
     */
    public void draw(GL10 gl) {
        // Each state turned on here is turned off again at the end, so drawing done after this
        // sees the same GL state as before.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
