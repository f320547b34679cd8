package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

/**
 * <p>
 * Renderer that can stretch a given accent to fit over an embellished
 * expression that spans a given width.
 * </p>
 * 
 *  
 */
public class WmiHorizontalStretchyAccentRenderer extends WmiHorizontalStretchyRenderer {
    
	/**
	 * These characters pick which outline and morph rules the constructor uses.
	 */
	public static final char OVERBAR_ACCENT_CHAR = '\u00AF';
	public static final char HAT_ACCENT_CHAR = '\u005E';
	public static final char TILDE_ACCENT_CHAR = '\u007E';
	public static final char WEDGE_CHAR = '\u22C0';
	public static final char AND_CHAR = '\u2227';
	public static final char CIRC_CHAR = '\u02C6';
	
	
	
	/**
	 * Width set by minimizeStretchyOperator.
	 */
	private static final int MINIMUM_WIDTH = 20;

	
	private char stretchyChar;

	
	private boolean drawAsCharacter;


// the outline of the wedge
    private static final float[][] WEDGE_OUTLINE = {
        {1.0f, 0.19921875f},
        {0.5247396f, 0.07421875f},
        {0.46614584f, 0.07421875f},
        {0.0f, 0.19921875f},
        {0.0f, 0.14713542f},
        {0.45052084f, 0.0f},
        {0.5494792f, 0.0f},
        {1.0f, 0.14713542f},
        {1.0f, 0.19921875f},
        {} 
    };
    
    /**
     * One rule per WEDGE_OUTLINE segment, in the same order. The right and left edges move apart,
     * the apex points rise slightly, and the closing {} stays FIXED_POS.
     */
    private static final int[] WEDGE_MORPH_RULES = {
        MOVE_RIGHT,
        MOVE_UPHALF,
        MOVE_UPHALF,
        MOVE_LEFT,
        MOVE_LEFT,
        MOVE_UPHALF,
        MOVE_UPHALF,
        MOVE_RIGHT,
        MOVE_RIGHT,
        FIXED_POS
    };
    
    
    //		 the outline of the tilde

    private static final float[][] TILDE_OUTLINE = {
        {0.99999994f, 0.12700534f},
        {0.88335925f, 0.35632053f, 0.62208396f, 0.41276732f, 0.46811816f, 0.21403591f},
        {0.33592534f, 0.10623629f, 0.13219284f, 0.04586303f, 0.0f, 0.30284312f}, // makes curve concaved down for shape
        {0.0f, 0.363594f},
        {0.13219282f, 0.22225934f, 0.33592534f, 0.17639631f, 0.46811816f, 0.34043223f},
        {0.62208396f, 0.4291636f, 0.88335925f, 0.5327168f, 0.99999994f, 0.22826944f}, // makes curve concaged up
        {0.99999994f, 0.12700534f},
        {} 
    };
    
    /**
     * One rule per TILDE_OUTLINE segment. The 6-value curves shift their x pairs outward so the
     * wave widens with the accent.
     */
    private static final int[] TILDE_MORPH_RULES = {
        MOVE_RIGHT,
        MOVE_RIGHT_RIGHT_FIXED,
        MOVE_LEFT_LEFT_LEFT,
        MOVE_LEFT,
        MOVE_LEFT_LEFT_FIXED,
        MOVE_RIGHT_RIGHT_RIGHT,
        MOVE_RIGHT,
        FIXED_POS
    };
    

    
    private static final float[][] OVERLINE_OUTLINE = {
        {1.0f, 0.115606934f},
        {0.0f, 0.115606934f},
        {0.0f, 0.0f},
        {1.0f, 0.0f},
        {1.0f, 0.115606934f},
        {}
    };



    
    /**
     * One rule per OVERLINE_OUTLINE segment. The right points move right and the left points move
     * left, so only the bar's length changes.
     */
    private static final int[] OVERLINE_MORPH_RULES = {
        MOVE_RIGHT,
        MOVE_LEFT,
        MOVE_LEFT,
        MOVE_RIGHT,
        MOVE_RIGHT,
        FIXED_POS
    };
    

    /**
     * Creates a new accent renderer.
     *
     * @param accent - the accent that should be drawn
     */
    public WmiHorizontalStretchyAccentRenderer(String accent) {
        // Only the first character is used, so accent must be non-empty.
        this(accent.charAt(0));
    }
    
    
    /**
     * Creates a new accent renderer.
     *
     * @param stretchyChar - the accent character that should be drawn
     */
    public WmiHorizontalStretchyAccentRenderer(char stretchyChar) {
        this.stretchyChar = stretchyChar;
        
        // Only these characters assign outline and morphRules. Any other character assigns
        // neither.
        switch (stretchyChar){
            case CIRC_CHAR:
            case WEDGE_CHAR:
            case AND_CHAR:
            case HAT_ACCENT_CHAR: 
                this.outline = WEDGE_OUTLINE;
                this.morphRules = WEDGE_MORPH_RULES;
                break;
            case TILDE_ACCENT_CHAR:
                this.outline = TILDE_OUTLINE;
                this.morphRules = TILDE_MORPH_RULES;
                break;
            case OVERBAR_ACCENT_CHAR:
                this.outline = OVERLINE_OUTLINE;
                this.morphRules = OVERLINE_MORPH_RULES;
                
                break;
        }
    }

    /**
     * Hats get their own height as extra space above, and overbars get 1.5 times it. For example,
     * a glyph height of 4 gives 4 or 6. All other accents get 0.
     */
    public int extraPaddingAbove(WmiGlyphRenderer.RenderedGlyph glyph){
        int extra = 0;
        switch (this.stretchyChar){
         case CIRC_CHAR:
         case WEDGE_CHAR:
         case AND_CHAR:
         case HAT_ACCENT_CHAR: 
             extra = (int) Math.round(glyph.getBounds().getHeight());
             break;
         case OVERBAR_ACCENT_CHAR:
             //We need there to be more space above an overbar
             extra =  (int) Math.round(1.5*glyph.getBounds().getHeight());
         break;
            default:
                extra = 0;
        }
        
        return extra;
    }
    
 


    /**
     * Only the view width is changed, not its height.
     */
    public void minimizeStretchyOperator(WmiMathOperatorView view) {
        
//      set the width of the underlying glyph

        view.setWidth(MINIMUM_WIDTH);
        
    }


}
