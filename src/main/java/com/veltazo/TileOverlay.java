package com.veltazo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A grid of textured vertices drawn as triangles, two per cell. Vertex (i, j) is column i of row
 * j. With fixedPoint the buffers hold 16.16 fixed values, otherwise floats. A texture drawn
 * through it can be moved, rotated and scaled with the model view matrix, which glDrawTex cannot.
 */
public class TileOverlay {
    private final int w;
    private final int h;
    private final boolean fixedPoint;

    private FloatBuffer floatVertices;
    private FloatBuffer floatTexCoords;
    private FloatBuffer floatColors;

    private IntBuffer fixedVertices;
    private IntBuffer fixedTexCoords;
    private IntBuffer fixedColors;

    private final CharBuffer indices;
    private final int indexCount;

    public TileOverlay(int vertsAcross, int vertsDown, boolean fixedPoint) {
        w = vertsAcross;
        h = vertsDown;
        this.fixedPoint = fixedPoint;
        int size = w * h;

        if (fixedPoint) {
            fixedVertices = allocate(size * 3 * 4).asIntBuffer();
            fixedTexCoords = allocate(size * 2 * 4).asIntBuffer();
            fixedColors = allocate(size * 4 * 4).asIntBuffer();
        } else {
            floatVertices = allocate(size * 3 * 4).asFloatBuffer();
            floatTexCoords = allocate(size * 2 * 4).asFloatBuffer();
            floatColors = allocate(size * 4 * 4).asFloatBuffer();
        }

        // Each cell is split along the diagonal from its top right to its bottom left corner.
        // Example for a 2 x 2 grid: triangles 0,1,2 and 1,2,3.
        indexCount = (w - 1) * (h - 1) * 6;
        indices = allocate(indexCount * 2).asCharBuffer();
        int i = 0;
        for (int y = 0; y < h - 1; y++) {
            for (int x = 0; x < w - 1; x++) {
                char a = (char) (y * w + x);
                char b = (char) (y * w + x + 1);
                char c = (char) ((y + 1) * w + x);
                char d = (char) ((y + 1) * w + x + 1);

                indices.put(i++, a);
                indices.put(i++, b);
                indices.put(i++, c);

                indices.put(i++, b);
                indices.put(i++, c);
                indices.put(i++, d);
            }
        }
    }

    private static ByteBuffer allocate(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    private static int toFixed(float value) {
        return (int) (value * 65536.0f);
    }

    /**
     * A null color leaves the vertex's color as it was.
     */
    public void setVertex(int i, int j, float x, float y, float z, float u, float v, float[] color) {
        int index = w * j + i;
        int posIndex = index * 3;
        int texIndex = index * 2;
        int colorIndex = index * 4;

        if (fixedPoint) {
            fixedVertices.put(posIndex, toFixed(x));
            fixedVertices.put(posIndex + 1, toFixed(y));
            fixedVertices.put(posIndex + 2, toFixed(z));

            fixedTexCoords.put(texIndex, toFixed(u));
            fixedTexCoords.put(texIndex + 1, toFixed(v));

            if (color != null) {
                for (int k = 0; k < 4; k++)
                    fixedColors.put(colorIndex + k, toFixed(color[k]));
            }
        } else {
            floatVertices.put(posIndex, x);
            floatVertices.put(posIndex + 1, y);
            floatVertices.put(posIndex + 2, z);

            floatTexCoords.put(texIndex, u);
            floatTexCoords.put(texIndex + 1, v);

            if (color != null) {
                for (int k = 0; k < 4; k++)
                    floatColors.put(colorIndex + k, color[k]);
            }
        }
    }

    /**
     * Enables the client arrays draw uses. Call once before drawing overlays, endDraw after.
     */
    public static void beginDraw(GL10 gl, boolean useTexture, boolean useColor) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if (useTexture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }

        if (useColor) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        } else {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }

    /**
     * Draws with the texture currently bound.
     */
    public void draw(GL10 gl, boolean useTexture, boolean useColor) {
        if (fixedPoint) {
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, fixedVertices);
            if (useTexture)
                gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, fixedTexCoords);
            if (useColor)
                gl.glColorPointer(4, GL10.GL_FIXED, 0, fixedColors);
        } else {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, floatVertices);
            if (useTexture)
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floatTexCoords);
            if (useColor)
                gl.glColorPointer(4, GL10.GL_FLOAT, 0, floatColors);
        }

        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
    }

    public static void endDraw(GL10 gl) {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
