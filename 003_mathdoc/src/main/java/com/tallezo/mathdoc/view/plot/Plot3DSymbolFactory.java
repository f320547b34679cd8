package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;

import javax.media.opengl.GL;

/**
 * Draws the symbols of 3-D point plots with OpenGL: a display list for the symbol type and size
 * in use, drawn at each point.
 */
public class Plot3DSymbolFactory {

    private int displayList = -1;
    private GL listOwner = null;
    private int listSymbol = -1;
    private int listSize = -1;
    private float listToScreen = Float.NaN;

    /**
     * Builds the display list of the symbol (a small square outline for box symbols, a cross
     * otherwise) in pixels times toScreen GL units.
     */
    public void createSymbol(GL gl, int symbol, int size, float toScreen) {
        if (displayList >= 0 && listOwner == gl && listSymbol == symbol && listSize == size
                && listToScreen == toScreen) {
            return;
        }
        release();
        float h = Math.max(1, size) * toScreen / 2f;
        displayList = gl.glGenLists(1);
        listOwner = gl;
        listSymbol = symbol;
        listSize = size;
        listToScreen = toScreen;
        gl.glNewList(displayList, GL.GL_COMPILE);
        if (symbol == GfxAttributeKeys.SYMBOL_BOX_VALUE) {
            gl.glBegin(GL.GL_LINE_LOOP);
            gl.glVertex3f(-h, -h, 0);
            gl.glVertex3f(h, -h, 0);
            gl.glVertex3f(h, h, 0);
            gl.glVertex3f(-h, h, 0);
            gl.glEnd();
        } else {
            gl.glBegin(GL.GL_LINES);
            gl.glVertex3f(-h, 0, 0);
            gl.glVertex3f(h, 0, 0);
            gl.glVertex3f(0, -h, 0);
            gl.glVertex3f(0, h, 0);
            gl.glEnd();
        }
        gl.glEndList();
    }

    /**
     * Draws the symbol at (x, y, z), building its display list first when needed.
     */
    public void drawSymbol(GL gl, float x, float y, float z, int symbol, int size, float toScreen) {
        createSymbol(gl, symbol, size, toScreen);
        gl.glPushMatrix();
        gl.glTranslatef(x, y, z);
        gl.glCallList(displayList);
        gl.glPopMatrix();
    }

    /**
     * Frees the display list.
     */
    public void release() {
        if (displayList >= 0 && listOwner != null) {
            try {
                listOwner.glDeleteLists(displayList, 1);
            } catch (RuntimeException e) {
                // the context is gone with its lists
            }
        }
        displayList = -1;
        listOwner = null;
    }
}
