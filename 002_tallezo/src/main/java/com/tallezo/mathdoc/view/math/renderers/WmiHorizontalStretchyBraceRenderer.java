package com.tallezo.mathdoc.view.math.renderers;

import java.awt.Font;

/**
 * Provides a layout rules for over/under brace.
 * 
 */
public class WmiHorizontalStretchyBraceRenderer extends WmiHorizontalStretchyRenderer {

    public static final char OVERBRACE_CHAR = '\uFE37';
    public static final char UNDERBRACE_CHAR = '\uFE38';
    
    private char stretchyChar; 

    private WmiBraceRenderer braceAdapter;
    
    /**
     * Creates a new <code>WmiHorizontalStretchyBraceRenderer</code> from the
     * given string. The string will normally contain a single character which
     * tells us which stretchy oprator to display.
     *
     *  
     */
    public WmiHorizontalStretchyBraceRenderer(String chars) {
        if (chars != null && chars.length() > 0){
            this.stretchyChar = chars.charAt(0);
        }
        // braceAdapter is set only for the over and under brace characters. Every method below
        // delegates to it.
        switch(this.stretchyChar){
        case OVERBRACE_CHAR:
            this.braceAdapter = new WmiBraceRenderer.WmiOverBraceAdapter();
            break;
        case UNDERBRACE_CHAR:
            this.braceAdapter = new WmiBraceRenderer.WmiUnderBraceAdapter();
        }

    }
    

    /**
     * The brace's outline, morph and stretch rules all come from the same adapter, so they stay
     * consistent with each other.
     */
    protected void morphGlyph(float[][] n, Font font, int size){
        this.braceAdapter.morphGlyph(n, font, size);
    }

    protected float[][] getGlyphOutline(){
        return this.braceAdapter.getGlyphOutline();
    }
    
    
    protected int[] getStretchRules(){
        return this.braceAdapter.getStretchRules();
    }

}
