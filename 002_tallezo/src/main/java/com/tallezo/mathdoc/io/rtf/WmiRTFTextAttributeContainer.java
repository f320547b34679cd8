package com.tallezo.mathdoc.io.rtf;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Collects the fonts, colours and styles of one RTF export. A position in the font or colour list
 * is the index written in RTF.
 */
public class WmiRTFTextAttributeContainer {
    private static final String COLOUR_RED = "\\red";
    private static final String COLOUR_GREEN = "\\green";
    private static final String COLOUR_BLUE = "\\blue";
    
    // Pairs of family names and the RTF font names they are translated to.
    private static final String familyToRTFFont[] = new String[] {
        "Monospaced", "Courier New" 
    };

    // Whether the bullet list definitions should be written out
    private boolean m_defineBullets = false;
    
    // This maps font style names to their RTF character style tags
    private HashMap m_fontStyles = new HashMap();
    
    // This maps layout style names to their RTF paragraph style tags
    private HashMap m_layoutStyles = new HashMap();
    
    // This maps layout style declarations from the names to the layout definitions.
    private HashMap m_layoutElements = new HashMap();
    
    // This maps the given indices to the fonts used in the document
    private ArrayList m_fonts = new ArrayList();
    
    // This maps the given indices to colours used in the document
    private ArrayList m_colours = new ArrayList();
    
    /**
     * Return whether the bullet list definitions should be written out.
     *
     */
    public boolean defineBullets() {
        return m_defineBullets;
    }
    
    public void defineBullets(boolean hasBullets) {
        m_defineBullets = hasBullets;
    }
    
    public void addFontStyle(String fontName, String fontDef) {
        m_fontStyles.put(fontName, fontDef);
    }
    
    public String getFontStyle(String fontName) {
        return  (String)m_fontStyles.get(fontName);
    }
    
    public Set getFontStyleNames() {
        return m_fontStyles.keySet(); 
    }
    
    public void addLayoutStyle(String layoutName, String layoutDef) {
        m_layoutStyles.put(layoutName, layoutDef);
    }
    
    public String getLayoutStyle(String layoutName) {
        return  (String)m_layoutStyles.get(layoutName);
    }
    
    public Set getLayoutStyleNames() {
        return m_layoutStyles.keySet(); 
    }

    public void addLayoutElement(String layoutName, WmiLayoutAttributeSet layoutDef) {
        m_layoutElements.put(layoutName, layoutDef);
    }
    
    public WmiLayoutAttributeSet getLayoutElement(String layoutName) {
        return  (WmiLayoutAttributeSet)m_layoutElements.get(layoutName);
    }
    
    public void addFont(String fontName){
        m_fonts.add(fontName);
    }
    
    /**
     * Returns the live list. Callers add to it directly, which changes the indices the RTF output
     * uses.
     */
    public ArrayList getFonts(){
        return m_fonts;
    }
    
    public void addColour(String colour){
        m_colours.add(colour);
    }
    
    public ArrayList getColours(){
        return m_colours;
    }
    
    /**
     * Returns -1 when the font was never added.
     */
    public int getFontIndex(String fontName){
        return m_fonts.indexOf(fontName);
    }
    
    public int getColourIndex(String rgbString){
        return m_colours.indexOf(rgbString);
    }

    /**
     * Returns null for a null colour. Example: Color(255,0,0) gives "\red255\green0\blue0".
     */
    public String getRTFColour(Color nextColour) {
        String rtfString = null;
        if  (nextColour != null) {
            StringBuffer nextRTFColour = new StringBuffer();
            nextRTFColour.append(COLOUR_RED);
            nextRTFColour.append(nextColour.getRed());
            nextRTFColour.append(COLOUR_GREEN);
            nextRTFColour.append(nextColour.getGreen());
            nextRTFColour.append(COLOUR_BLUE);
            nextRTFColour.append(nextColour.getBlue());
            
            rtfString = nextRTFColour.toString();
        }
        return rtfString;
    }

    /**
     * Convert the font family definition of the attribute set into the
     * appropriate RTF font name.
     * @param attrSet Attribute set that we are processing
     * @return returns the appropriate font family
     */
    public String getFontFamily(WmiAttributeSet attrSet) {
        // Must be a String or null. Null or empty is returned unchanged, without translation.
        String fontFamily = (String)attrSet.getAttribute("family");
        if (fontFamily != null && fontFamily.length() > 0) {
            fontFamily = toRTFFont(fontFamily);
        }
        return fontFamily;
    }
    
    private String toRTFFont(String family) {
        String rtfFont = family;
        int matchIndex = 0;
        // Go through each element of the special family list.
        for (matchIndex = 0; matchIndex < (familyToRTFFont.length - 1); matchIndex += 2) {
            if (family.equals(familyToRTFFont[matchIndex])) {
                rtfFont = familyToRTFFont[matchIndex + 1];
                break;
            }
        }
        
        return rtfFont;
    }
}
