package com.tallezo.mathdoc.font;

import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiUnicodeMapper;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * <p>This is a class that provides metrics for a Font object, both
 * for the font as a whole and for individual glyphs in the font.
 * Some of the information calculated is not supplied directly by metrics
 * information, but is the result of further manipulation of those
 * metrics.</p>
 *
 */
public class WmiFontMetrics {

    /**
     * constant to key to access the distance between baseline
     * of consecutive lines of text
     */
    public static final int LINE_LEADER = 0;
    /**
     * constant to key to access the height of lowercase letters
     */
    public static final int LOWERCASE_HEIGHT = 1;
    /**
     * constant to key to access the maximum width of all characters
     */
    public static final int MAXIMUM_WIDTH = 2;
    /**
     * constant to key to access the maximum ascent that can be reached
     * of all characters
     */
    public static final int MAXIMUM_ASCENT = 3;
    /**
     * constant to key to access the maximum descent that can be reached
     * of all characters
     */
    public static final int MAXIMUM_DESCENT = 4;
    /**
     * font height
     */
    public static final int FONT_HEIGHT = 5;
    /**
     * number of font properties stored
     */
    public static final int FONT_PROPERTY_COUNT = 6;

    /**
     * constant to key to access character width
     */
    public static final int CHARACTER_WIDTH = 0;
    /**
     * constant to key to access character prekern
     */
    public static final int CHARACTER_PREKERN = 1;
    /**
     * constant to key to access character advance
     */
    public static final int CHARACTER_ADVANCE = 2;
    /**
     * constant to key to access character postkern
     */
    public static final int CHARACTER_POSTKERN = 3;
    /**
     * constant to key to access character ascent
     */
    public static final int CHARACTER_ASCENT = 4;
    /**
     * constant to key to access character descent
     */
    public static final int CHARACTER_DESCENT = 5;
    /**
     * constant to key to access character glyph code
     */
    public static final int CHARACTER_GLYPHCODE = 6;
    /**
     * The number of character properties stored
     */
    public static final int CHARACTER_PROPERTY_COUNT = 7;


    /**
     * The number of characters in the base character set
     */
    public static final int BASE_CHARSET_SIZE = 256;

    /**
     * Chosen once when the class loads and shared by all instances.
     */
    private static WmiFontMetricComposer metricComposer;
    
    static{
        // The Mac composer is used only on a Mac not running Java 1.5. It recomputes ascent and
        // descent from the minimum Y of the glyph bounds.
        if(RuntimePlatform.isMac()&& !RuntimePlatform.isJava15()){
            metricComposer = new WmiMacFontMetricComposer();
        }else{
            metricComposer = new WmiDefaultFontMetricComposer();
        }
    }
    
    public interface WmiFontMetricComposer{
        float[] buildCharacterMetrics(Font font, char ch, FontRenderContext frc);
        float[] buildFontMetrics(Font font, WmiFontMetrics metrics, FontRenderContext frc);
    }
    
    static class WmiDefaultFontMetricComposer implements WmiFontMetricComposer{

        
        public float[] buildCharacterMetrics(Font font, char ch, FontRenderContext frc) {
            float[] metrics = new float[CHARACTER_PROPERTY_COUNT];
            GlyphVector v = font.createGlyphVector(frc, Character.toString(ch));
            GlyphMetrics m = v.getGlyphMetrics(0);
            Rectangle2D mr = getBounds(v,m);
            computeMetrics(metrics,v,m,mr);
            // The vector holds a single character, so only glyph 0 is measured.
            return metrics;
        }

        protected void computeMetrics(float []metrics, GlyphVector v, GlyphMetrics m, Rectangle2D mr) {

            metrics[CHARACTER_ADVANCE] = m.getAdvance();
            // Bounds are relative to the baseline with Y growing downward. Example: y = -7 and
            // height 9 give descent 2 and ascent 7.
            metrics[CHARACTER_DESCENT] = (float)(mr.getMinY()+mr.getHeight());
            metrics[CHARACTER_ASCENT] = (float)(-mr.getY());

            metrics[CHARACTER_WIDTH] = (float)mr.getWidth();
            // The glyph code is stored as a float in the same array as the measurements.
            metrics[CHARACTER_GLYPHCODE] = v.getGlyphCode(0);

            // Prekern - Where the glyph starts to draw before the
            // origin of the layout box. Negative values are clamped to 0.
            float kern =  (float) -mr.getMinX();
            if( kern < 0 )
            // glyph does not start before origin
                kern = 0;
            metrics[CHARACTER_PREKERN] = kern;

            // PostKern - Where the glyph ends to draw after the
            // end of the layout box. Negative values are clamped to 0.
            kern = (float)(mr.getWidth()+mr.getMinX()-m.getAdvance());
            if( kern < 0 )
            // glyph does not end after end of layout box
                kern = 0;
            metrics[CHARACTER_POSTKERN] = kern;
        }

        protected Rectangle2D getBounds(GlyphVector v, GlyphMetrics m) {
            return m.getBounds2D();
        }

        public float[] buildFontMetrics(Font font, WmiFontMetrics metrics, FontRenderContext frc){
            float []fontMetrics = new float[FONT_PROPERTY_COUNT];
            // Whole-font values come from the largest character bounds, not from individual
            // glyphs.
            Rectangle2D maxBounds = font.getMaxCharBounds(frc);

            // Max ascent
            fontMetrics[MAXIMUM_ASCENT] = (float) -maxBounds.getMinY();
            // Max width
            fontMetrics[MAXIMUM_WIDTH] = (float) maxBounds.getWidth();
            // Max Descent
            fontMetrics[MAXIMUM_DESCENT] = (float)(maxBounds.getHeight()+maxBounds.getMinY());

            fontMetrics[FONT_HEIGHT] =  (float) maxBounds.getHeight();


            // Example: a maximum ascent of 10 gives a lowercase height of 6.5 and a line leader of
            // 1.0.
            fontMetrics[LOWERCASE_HEIGHT] = LOWERCASE_HEIGHT_RATIO * fontMetrics[MAXIMUM_ASCENT];

            //Line leader is a fixed percentage of MAXIMUM_ASCENT
            fontMetrics[LINE_LEADER] = LINE_LEADER_RATIO * fontMetrics[MAXIMUM_ASCENT];

            return fontMetrics;
        }
        
    }
    static class WmiMacFontMetricComposer extends WmiDefaultFontMetricComposer{
        
        protected Rectangle2D getPixelBounds(GlyphVector v, GlyphMetrics m){
            return getBounds(v,m);
        }
        
        protected void computeMetrics(float []metrics, GlyphVector v, GlyphMetrics m, Rectangle2D mr) {
            super.computeMetrics(metrics, v, m, mr);
            // This overwrites only ascent and descent after the shared computation; the other five
            // slots keep their default values.
            metrics[CHARACTER_DESCENT] = (float)(mr.getHeight()+ mr.getMinY());
            metrics[CHARACTER_ASCENT]  = (float)(-mr.getMinY());
        }
        
    }
    
    /**
     * Flag to indicate that the default method of translating the font should
     * be used.
     */
    public static final AffineTransform DEFAULT_TRANSFORM = new AffineTransform();

    /**
     * flag to determine if call with antialiasing ON or OFF
     */
    public static final boolean USE_ANTIALIASING = RuntimePlatform.isMac() || RuntimeLocale.isJapanese();
    
    /**
     * flag to determine if call with fractional metrics ON or OFF
     */
    public static final boolean USE_FRACTIONAL_METRICS = false;

    /** 
     * Requests that the returned FontRenderContext use the system default
     * anti-aliasing mode.
     */
    public static final int ANTI_ALIASING_DEFAULT = 0;
    /**
     * Tells the returned FontRenderContext to use anti-aliasing)
     */
    public static final int ANTI_ALIASING_ENABLED = 1;
    /**
     * Tells the returned FontRenderContext to not use anti-aliasing
     */
    public static final int ANTI_ALIASING_DISABLED = 2;


    /* The renderring contexts we use for determining metrics */
    private static FontRenderContext DEFAULT_PRINT_FRC = new FontRenderContext(DEFAULT_TRANSFORM, USE_ANTIALIASING, true);

    /**
     * Only the print context uses fractional metrics; none of the screen contexts do.
     */
    private static FontRenderContext SCREEN_ANTI_ALIAS_DEFAULT_FRC = new FontRenderContext(DEFAULT_TRANSFORM, USE_ANTIALIASING, false);
    private static FontRenderContext SCREEN_ANTI_ALIAS_ENABLED_FRC = new FontRenderContext(DEFAULT_TRANSFORM, true, false);
    private static FontRenderContext SCREEN_ANTI_ALIAS_DISABLED_FRC = new FontRenderContext(DEFAULT_TRANSFORM, false, false);

    /* The default font render context used for non-print operations */
    private static FontRenderContext DEFAULT_SCREEN_FRC = SCREEN_ANTI_ALIAS_DEFAULT_FRC;

    /**
     * Ratio between the height of lowercase letters and the
     * maximum ascent of the font.
     */
    public static final float LOWERCASE_HEIGHT_RATIO = 0.65f;

    /**
     * Provides the ratio between this font's ascent and its
     * line leader.
     */
    private static final float LINE_LEADER_RATIO = 0.1f;

    private WmiUnicodeMapper charsetScreenMetrics = new WmiUnicodeMapper();
    private WmiUnicodeMapper charsetPrintMetrics = new WmiUnicodeMapper();

    private float[] fontScreenMetrics = new float[FONT_PROPERTY_COUNT];
    private float[] fontPrintMetrics = new float[FONT_PROPERTY_COUNT];

    /**
     * the details of this instance of the WmiFontMetrics class.
     */
    protected Font font;

    /**
     * A null font gives null. Fonts named MaplePi get a subclass that remaps each character before
     * measuring it.
     */
    protected static WmiFontMetrics createFontMetrics(Font font){
        WmiFontMetrics metrics = null;
        if(font != null){
            if(font.getName().equals("MaplePi")){
                metrics = new WmiMaplePiFontMetrics(font); 
            }else{
                metrics = new WmiFontMetrics(font);
            }
        }
        return metrics;
    }
    
    protected WmiFontMetrics(Font font) {
        super();
        // Font-wide metrics are built once here, with the screen context that is current at
        // construction. A later setFontAntiAliasing call does not change them for existing
        // instances.
        this.font = font;
        
        // create the metrics data
        this.fontScreenMetrics = metricComposer.buildFontMetrics(font, this, DEFAULT_SCREEN_FRC);
        this.fontPrintMetrics = metricComposer.buildFontMetrics(font, this, DEFAULT_PRINT_FRC);
    }

    /**
     * <p>Sets the value for the default anti-aliasing mode to be used
     * when calculating the size of fonts. This value can be
     * one of:</p>
     *
     * <table border="1">
     * <thead><th>Anti-aliasing Flag</th><th>Behaviour</th></thead>
     * <tbody>
     * <tr><td><tt>ANTI_ALIASING_DEFAULT</tt></td><td>use the default for the system (<em>this is the default setting</em>)</td></tr>
     * <tr><td><tt>ANTI_ALIASING_ENABLED</tt></td><td>enable anti-aliasing</td></tr>
     * <tr><td><tt>ANTI_ALIASING_DISABLED</tt></td><td>disable anti-aliasing</td></tr>
     * </tbody>
     * </table>
     *
     * @param value The anti-aliasing flag to set.
     */
    public static void setFontAntiAliasing(int value) {
        // This only changes which screen context later calls use; metrics already built are not
        // rebuilt.
        switch (value) {
            case ANTI_ALIASING_DEFAULT:
                DEFAULT_SCREEN_FRC = SCREEN_ANTI_ALIAS_DEFAULT_FRC;
                break;
            case ANTI_ALIASING_ENABLED:
                DEFAULT_SCREEN_FRC = SCREEN_ANTI_ALIAS_ENABLED_FRC;
                break;
            case ANTI_ALIASING_DISABLED:
                DEFAULT_SCREEN_FRC = SCREEN_ANTI_ALIAS_DISABLED_FRC;
                break;
            default:
            	throw new IllegalArgumentException("invalid value for anti-aliasing:"+value);
            }
    }

    /**
     * Provides a rendering context to be used for screen display
     * while taking anti-aliasing options into consideration.
     */
    public static FontRenderContext getScreenContext() {
        return DEFAULT_SCREEN_FRC;
    }

    /**
     * Provides a rendering context to be used for printing
     */
    public static FontRenderContext getPrintContext() {
        return DEFAULT_PRINT_FRC;
    }
    
    /**
     * Returns true if the given FontRenderContext is one of the
     * screen rendering contexts of this class
     * 
     * @param c the FontRenderContect
     * @return whether renduring context is for screen
     */
    public static boolean isScreenContext(FontRenderContext c) {
    	// Comparison is by identity, so only these four objects count as screen contexts. Any
    	// other context, even an equal one, is treated as print by the precise getters and by
    	// getCharacterMetrics.
    	if (c == DEFAULT_SCREEN_FRC 
    			|| c == SCREEN_ANTI_ALIAS_DEFAULT_FRC
    			|| c == SCREEN_ANTI_ALIAS_ENABLED_FRC
    			|| c == SCREEN_ANTI_ALIAS_DISABLED_FRC) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * <p>Retrieves one of the properties that is specific to the font.
     * Describes the maximum pixel values possible for this font.</p>
     *
     * <p>This method uses the screen metrics.</p>
     *
     * @param property The property of interest, as specified in the class.
     *
     * @return An <tt>int</tt> value describing the requested property.
     */
    public int getFontProperty(int property) {
        return this.getFontProperty(property, false);
    }

    /**
     * <p>Retrieves one of the properties that is specific to the font.
     * Describes the maximum pixel values possible for this font.</p>
     *
     * @param property The property of interest, as specified in the class.
     * @param printView whether the print metrics should be used
     *
     * @return An <tt>int</tt> value describing the requested property.
     */
    public int getFontProperty(int property,  boolean printView) {
        int result;
        if(printView){
            // The cast truncates toward zero, so 12.8 gives 12. A property outside 0 to 5 throws
            // ArrayIndexOutOfBoundsException.
            result = (int)this.fontPrintMetrics[property];
        }else{
            result = (int)this.fontScreenMetrics[property];
        }
        return result;
    }

    /**
     * <p>Retrieves one of the properties that is specific to the font.
     * Describes the maximum pixel values possible for this font.</p>
     *
     * <p>The print metrics are used only if <tt>frc</tt> is the
     * default print context.</p>
     *
     * @param property The property of interest, as specified in the class.
     *
     * @return An <tt>int</tt> value describing the requested property.
     */
    public int getFontProperty(int property,  FontRenderContext frc) {
        // Only the exact default print context selects print metrics here; any other context gets
        // screen metrics. getPreciseFontProperty applies the opposite test, treating every
        // non-screen context as print.
        boolean forPrint = (frc == DEFAULT_PRINT_FRC);
        return getFontProperty(property, forPrint);
    }

    /**
     * Retrieves one of the properties that is specific to the font.
     * Describes the maximum pixel values possible for this font.
     * Unlike getFontProperty, the value is not truncated to an int.
     * 
     * @param property The property of interest, as specified in the class.
     * @param frc the rendering context
     * @return float value of the property
     */
    public float getPreciseFontProperty(int property,  FontRenderContext frc) {
    	float result;
    	boolean screenContext = isScreenContext(frc);
    	if(screenContext){
    		result = this.fontScreenMetrics[property];
        }else{
        	result = this.fontPrintMetrics[property];
        }
        return result;
    }
    
    /**
     * <p>Retrieves one of the properties that is specific to the character
     * in the font specified by <tt>ch</tt>.</p>
     *
     * @param property The property of interest, as specified in the class.
     * @param ch The character of interest.
     *
     * @return An <tt>int</tt> value describing the requested property.
     */
    public int getCharacterProperty(int property, char ch, boolean printMetrics) {
        return getCharacterProperty(property, ch, printMetrics? DEFAULT_PRINT_FRC : DEFAULT_SCREEN_FRC);
    }
  
    /**
     * Retrieves a character property for the given rendering context;
     * the screen metrics are used for any of the screen contexts,
     * the print metrics otherwise.
     */
    public int getCharacterProperty(int property, char ch, FontRenderContext frc) {
    	return (int)getPreciseCharacterProperty(property, ch, frc);
    }
    
    public float getPreciseCharacterProperty(int property, char ch, FontRenderContext frc){
    	// -1 is returned only when no metrics array could be obtained.
    	float value = -1;
    	float[] metrics = getCharacterMetrics(ch, frc);
        if(metrics != null){
            value = metrics[property];
        }
        return value;
    }
    
    protected float[] getCharacterMetrics(char ch, FontRenderContext frc) {
    	float[] metrics;
    	// All screen contexts share one cache and are measured with the current
    	// DEFAULT_SCREEN_FRC, not the context passed in. A character cached before the
    	// anti-aliasing mode changes keeps its old metrics.
    	if(isScreenContext(frc)){
    		metrics = (float[])charsetScreenMetrics.get(ch);
    		// No metrics for this character? Then build them
        	if (metrics == null) {
        		metrics = buildCharacterMetric(ch, DEFAULT_SCREEN_FRC);
        		charsetScreenMetrics.put(ch, metrics);
        	}
        }else{
        	// Any non-screen context is measured with DEFAULT_PRINT_FRC.
        	metrics = (float[])charsetPrintMetrics.get(ch);
        	// No metrics for this character? Then build them
        	if (metrics == null) {
        		metrics = buildCharacterMetric(ch, DEFAULT_PRINT_FRC);
        		charsetPrintMetrics.put(ch, metrics);
        	}
        }
        return metrics;
    }

    /**
     * Calculates a property of a string from the properties of its characters.
     * If the property is MAXIMUM_WIDTH (the same key as CHARACTER_ADVANCE)
     * the values of all characters are summed; for any other property
     * the maximum value is returned.
     * 
     * Note that kerning is not calculated between characters.
     * 
     * @param property - the metric desired
     * @param s - the string to calculate
     * @param printMetrics - if print metrics are desired
     * @returns the value of the property for the string
     */
    public int getStringProperty(int property, String s, boolean printMetrics) {
        return getStringProperty(property, s, printMetrics? DEFAULT_PRINT_FRC : DEFAULT_SCREEN_FRC);
    }

    /**
     * Calculates a property of a string for the given rendering context.
     * 
     * see more details above for doc
     */
    public int getStringProperty(int property, String s,  FontRenderContext frc) {
        // get the length of the string to process
        int size = s.length();
        int value = 0;

        // process the string
        if (property == MAXIMUM_WIDTH) {
            for (int i = 0; i < size; i++) {
                value += getCharacterProperty(property, s.charAt(i), frc);
            }
        } else {
            // The maximum starts at 0, so an empty string or all-negative values give 0.
            for (int i = 0; i < size; i++) {
                int chValue = getCharacterProperty(property, s.charAt(i), frc);
                value = Math.max(value, chValue);
            }
        }
        // return what we found
        return value;
    }

    private float[] buildCharacterMetric(char ch, FontRenderContext frc) {
    	return metricComposer.buildCharacterMetrics(this.font, ch, frc);
    }
    
    private static class WmiMaplePiFontMetrics extends WmiFontMetrics{
        
        protected WmiMaplePiFontMetrics(Font font) {
            super(font);
        }
        protected float[] getCharacterMetrics(char ch, FontRenderContext frc) {
        	// The remapped character is also the cache key, so characters that map to the same one
        	// share metrics.
        	ch = WmiFontResolver.mapCharacterForFont(ch, this.font);
            return super.getCharacterMetrics(ch, frc);
        }
        
    }
}
