/*
 * Declares, as paired getters and setters, the presentation attributes an implementation must hold
 * for a primitive: colour (single and array), font, line, symbol, shading, colour type, text
 * alignment and transparency. It extends InheritedAttributeSet, so each set of these can sit
 * alongside inherited attributes, and it adds a per-index flag for inheritance.
 */
package com.tallezo.mathdoc.model.graphics;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
/**
 * Defines the attributes that are used for graphical presentation
 * of a primitive.
 *
 */
public interface GfxAttributeSet extends InheritedAttributeSet
{
    /**
     * Most attributes are plain ints, so their accepted ranges and codes are set by
     * implementations rather than enforced here.
     */
    public int    getColor();
    public void   setColor(int color);
    
    public int[]  getColorArray();
    public void   setColorArray(int[] colorArray);
    
    public String getFontfamily();
    public void   setFontfamily(String fontFamily);
    
    public String getFontstyle();
    public void   setFontstyle(String fontStyle);
    
    public int    getFontsize();
    public void   setFontsize(int fontSize);

    public int    getLinestyle();
    public void   setLinestyle(int lineStyle);

    public int    getLinethickness();
    public void   setLinethickness(int lineThickness);

    public void   setSymbol(int symbol);
    public int    getSymbol();

    public void   setSymbolsize(int symbolsize);
    public int    getSymbolsize();
    
    public void   setShadingscheme(int shadingscheme);
    public int    getShadingscheme();
    
    public void   setColortype(int colortype);
    public int    getColortype();
    
    public int    getTextHorizontalAlignment();
    public void   setTextHorizontalAlignment(int alignment);
    
    public int    getTextVerticalAlignment();
    public void   setTextVerticalAlignment(int alignment);

    public int    getTransparency();
    public void   setTransparency(int transparency);
    
    /**
     * Reads or writes one boolean per integer index; this interface does not define which
     * attribute an index selects.
     */
    public boolean isInheritedByIndex(int index);
    public void    setInheritedByIndex(int index, boolean value);
}
