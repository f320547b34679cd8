/*
 * Exposes the drawing attributes of a 2D graphics object (transform, color, outline and fill
 * paint, font family, style and size, line style and thickness) through a fixed set of static
 * attribute keys, so generic attribute code can read and write them by key. Each key casts the
 * given set to G2DAttributeSet and forwards to a typed getter or setter. Transform, font and line
 * values are stored here, while color, fill, outline and the per-attribute inheritance flags are
 * left to subclasses. Keys that take part in inheritance hold a numeric index, and their
 * isInherited/setInheritance calls pass it to the abstract isInheritedByIndex/setInheritedByIndex.
 */
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

import java.awt.geom.AffineTransform;
import java.util.HashMap;

public abstract class G2DAttributeSet extends WmiAbstractArrayAttributeSet implements InheritedAttributeSet
{
    /**
     * Attribute names; each matches the name its key passes to its superclass constructor, e.g.
     * COLOR and ColorAttributeKey both use "color".
     */
    public static final String TRANSFORM = "transform";
    public static final String COLOR = "color";
    public static final String OUTLINE = "outline";
    public static final String FILL = "fill";
    public static final String FONT_FAMILY = "fontfamily";
    public static final String FONT_STYLE = "fontstyle";
    public static final String FONT_SIZE = "fontsize";
    public static final String LINE_STYLE = "linestyle";
    public static final String LINE_THICKNESS = "linethickness";

    /**
     * Static initializers run in textual order, so the keys that call getNextIndex() receive 0 for
     * color, 1 for font family, 2 for font style, 3 for font size, 4 for line style and 5 for line
     * thickness; the transform, outline and fill keys take no index.
     */
    public static final WmiAttributeKey TRANSFORM_KEY = new AffineTransformAttributeKey();
    public static final WmiAttributeKey COLOR_KEY = new ColorAttributeKey();
    public static final WmiAttributeKey OUTLINE_KEY = new OutlineAttributeKey();
    public static final WmiAttributeKey FILL_KEY = new FillAttributeKey();
    public static final WmiAttributeKey FONT_FAMILY_KEY = new FontFamilyAttributeKey();
    public static final WmiAttributeKey FONT_STYLE_KEY = new FontStyleAttributeKey();
    public static final WmiAttributeKey FONT_SIZE_KEY = new FontSizeAttributeKey();
    public static final WmiAttributeKey LINE_STYLE_KEY = new LineStyleAttributeKey();
    public static final WmiAttributeKey LINE_THICKNESS_KEY = new LineThicknessAttributeKey();

    /**
     * Every instance returns this same array from getKeys(); its order differs from the index
     * order above, since outline and fill sit between color and font family.
     */
    private static final WmiAttributeKey[] ATTRIBUTE_KEYS =
        new WmiAttributeKey[]
        {
            TRANSFORM_KEY,
            COLOR_KEY,
            OUTLINE_KEY,
            FILL_KEY,
            FONT_FAMILY_KEY,
            FONT_STYLE_KEY,
            FONT_SIZE_KEY,
            LINE_STYLE_KEY,
            LINE_THICKNESS_KEY
        };

    private static int nextInheritanceIndex = 0;
    /**
     * Synchronized so concurrent callers each get a distinct value; the post-increment hands out
     * the current counter and then advances it, e.g. 0 then 1.
     */
    protected static synchronized int getNextIndex()
    {
        return nextInheritanceIndex++;
    }
    
    /**
     * Null until setTransform is called; the transform key returns this field as it is.
     */
    private AffineTransform transform;
    private String fontFamily;
    private String fontStyle;
    /**
     * Initial values of a new set. The key constructors separately supply 10 for font size, 0 for
     * line style and 1 for line thickness as the values the keys report when the stored value is
     * negative.
     */
    private int fontSize = 10;
    private int lineStyle = 1;
    private int lineThickness = 1;

    public WmiAttributeKey[] getKeys()
    {
        return ATTRIBUTE_KEYS;
    }
    
    public HashMap getCache()
    {
        return null;
    }
    
    protected HashMap getKeyMap()
    {
        return null;
    }
    
    protected void setKeyMap(HashMap keyMap)
    {
    }
    
    public AffineTransform getTransform()
    {
        return transform;
    }
    
    public void setTransform(AffineTransform transform)
    {
        this.transform = transform;
    }

    /**
     * Color, fill and outline have no field here: each subclass decides how they are stored, and
     * their keys reach them only through these methods.
     */
    public abstract int getColor();
    
    public abstract void setColor(int color);

    public abstract G2DPaintValue getFill();

    public abstract void setFill(G2DPaintValue fill);

    public abstract G2DPaintValue getOutline();

    public abstract void setOutline(G2DPaintValue outline);

    public String getFontFamily()
    {
        return fontFamily;
    }
    
    public void setFontFamily(String family)
    {
        this.fontFamily = family;
    }
    
    public String getFontStyle()
    {
        return fontStyle;
    }
    
    public void setFontStyle(String style)
    {
        this.fontStyle = style;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int size)
    {
        this.fontSize = size;
    }
    
    public int getLineStyle()
    {
        return lineStyle;
    }
    
    public void setLineStyle(int style)
    {
        this.lineStyle = style;
    }

    /**
     * Returns the int field widened to float; the line thickness key casts it back to int, so a
     * stored 3 reads as 3.0f here and as 3 through the key.
     */
    public float getLineThickness()
    {
        return lineThickness;
    }
    
    public void setLineThickness(int thickness)
    {
        this.lineThickness = thickness;
    }
    
    /**
     * Take the index a key returns from getInheritanceIndex() (0 to 5 for the keys created here)
     * and report or store whether that attribute is inherited; how the flags are kept is up to the
     * subclass.
     */
    public abstract boolean isInheritedByIndex(int key);
    
    public abstract void setInheritedByIndex(int key, boolean inherited);
    
    /**
     * Shared base of the font size, line style and line thickness keys; it adds only the
     * inheritance lookup, forwarding the key's index to the set's index-based methods.
     */
    private static abstract class InheritedIntAttributeKey extends WmiIntAttributeKey
    {
        protected InheritedIntAttributeKey(String name, int defValue, int index)
        {
            super(name, defValue, index);
        }
        
        /**
         * The cast makes the key work only on G2DAttributeSet instances; any other
         * InheritedAttributeSet fails with ClassCastException.
         */
        public boolean isInherited(InheritedAttributeSet set)
        {
            return ((G2DAttributeSet)set).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet set, boolean inherit)
        {
            ((G2DAttributeSet)set).setInheritedByIndex(getInheritanceIndex(), inherit);
        }
    }
    
    private static final class AffineTransformAttributeKey extends WmiUntypedAttributeKey
    {
        public AffineTransformAttributeKey()
        {
            super("transform", null);
        }

        public Object getValue(WmiAttributeSet set)
        {
            return ((G2DAttributeSet) set).getTransform();
        }

        /**
         * The cast accepts null but throws ClassCastException for a value that is not an
         * AffineTransform.
         */
        public void setValue(WmiAttributeSet set, Object value)
        {
            ((G2DAttributeSet) set).setTransform((AffineTransform) value);
        }
    }

    private static final class FillAttributeKey extends WmiUntypedAttributeKey
    {
        public FillAttributeKey()
        {
            super("fill", null);
        }

        public Object getValue(WmiAttributeSet set)
        {
            return ((G2DAttributeSet) set).getFill();
        }

        public void setValue(WmiAttributeSet set, Object value)
        {
            ((G2DAttributeSet) set).setFill((G2DPaintValue) value);
        }
    }

    private static final class OutlineAttributeKey extends WmiUntypedAttributeKey
    {
        public OutlineAttributeKey()
        {
            super("outline", null);
        }

        public Object getValue(WmiAttributeSet set)
        {
            return ((G2DAttributeSet) set).getOutline();
        }

        public void setValue(WmiAttributeSet set, Object value)
        {
            ((G2DAttributeSet) set).setOutline((G2DPaintValue) value);
        }
    }

    private static class LineThicknessAttributeKey extends InheritedIntAttributeKey
    {
        private LineThicknessAttributeKey()
        {
            super("linethickness", 1, getNextIndex());
        }
        
        public int getIntValue(WmiAttributeSet set)
        {
            // The float from getLineThickness is truncated back to int; values only enter through
            // setLineThickness(int), so no fraction is lost.
            int size = (int) ((G2DAttributeSet) set).getLineThickness();
            // A negative stored thickness is reported as the key default, e.g. -2 reads as 1; zero
            // is returned unchanged.
            if (size < 0)
            {
                return getDefaultValue();
            }
            return size;
        }

        public void setIntValue(WmiAttributeSet set, int value)
        {
            ((G2DAttributeSet) set).setLineThickness(value);
        }
    }
    
    private static class ColorAttributeKey extends WmiColorAttributeKey
    {
        private ColorAttributeKey()
        {
            // Color takes an inheritance index like the int keys, but since it extends
            // WmiColorAttributeKey it carries its own copies of the inheritance overrides.
            super("color", 0, getNextIndex());
        }
        
        public int getIntValue(WmiAttributeSet set)
        {
            return ((G2DAttributeSet)set).getColor();
        }
        
        public void setIntValue(WmiAttributeSet set, int color)
        {
            ((G2DAttributeSet)set).setColor(color);
        }

        public boolean isInherited(InheritedAttributeSet set)
        {
            return ((G2DAttributeSet)set).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet set, boolean inherit)
        {
            ((G2DAttributeSet)set).setInheritedByIndex(getInheritanceIndex(), inherit);
        }

        // Overridden to support a Number as an input value.
        public void setValue(WmiAttributeSet set, Object value)
        {
            if (value instanceof Number)
            {
                // intValue() truncates toward zero, so a Double 255.9 is stored as 255, and a Long
                // beyond int range keeps only its low 32 bits.
                setIntValue(set, ((Number)value).intValue());
            }
            else
            {
                super.setValue(set, value);
            }
        }
    }

    private static class FontSizeAttributeKey extends InheritedIntAttributeKey
    {
        private FontSizeAttributeKey()
        {
            super("fontsize", 10, getNextIndex());
        }
        
        public int getIntValue(WmiAttributeSet set)
        {
            int size = ((G2DAttributeSet) set).getFontSize();
            // Same negative fallback as line thickness: a stored font size of -1 reads as the
            // default 10.
            if (size < 0)
            {
                return getDefaultValue();
            }
            return size;
        }

        public void setIntValue(WmiAttributeSet set, int value)
        {
            ((G2DAttributeSet) set).setFontSize(value);
        }
    }

    private static class FontFamilyAttributeKey extends WmiStringAttributeKey
    {
        private FontFamilyAttributeKey()
        {
            super("fontfamily", "", getNextIndex());
        }
        
        public String getStringValue(WmiAttributeSet set)
        {
            String family = ((G2DAttributeSet)set).getFontFamily();
            // Null and empty names are both replaced by the default given to the constructor, so a
            // set whose family was never set reads the same as one set to an empty name.
            if (family == null || family.length()==0)
            {
                return getDefaultValue();
            }
            return family;
        }
        
        public void setStringValue(WmiAttributeSet set, String value)
        {
            ((G2DAttributeSet)set).setFontFamily(value);
        }

        public boolean isInherited(InheritedAttributeSet set)
        {
            return ((G2DAttributeSet)set).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet set, boolean inherit)
        {
            ((G2DAttributeSet)set).setInheritedByIndex(getInheritanceIndex(), inherit);
        }
    }
    
    private static class FontStyleAttributeKey extends WmiStringAttributeKey
    {
        private FontStyleAttributeKey()
        {
            super("fontstyle", "", getNextIndex());
        }
        
        public String getStringValue(WmiAttributeSet set)
        {
            String style = ((G2DAttributeSet)set).getFontStyle();
            // Same fallback as the font family key: null or empty styles read as the constructor's
            // default.
            if (style == null || style.length() == 0)
            {
                return getDefaultValue();
            }
            return style;
        }
        
        public void setStringValue(WmiAttributeSet set, String value)
        {
            ((G2DAttributeSet)set).setFontStyle(value);
        }

        public boolean isInherited(InheritedAttributeSet set)
        {
            return ((G2DAttributeSet)set).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet set, boolean inherit)
        {
            ((G2DAttributeSet)set).setInheritedByIndex(getInheritanceIndex(), inherit);
        }
    }

    private static class LineStyleAttributeKey extends InheritedIntAttributeKey
    {
        private LineStyleAttributeKey()
        {
            super("linestyle", 0, getNextIndex());
        }
        
        public int getIntValue(WmiAttributeSet set)
        {
            int size = ((G2DAttributeSet) set).getLineStyle();
            // A stored -1 reads as 0 through this key, while getLineStyle() still returns -1.
            if (size < 0)
            {
                return getDefaultValue();
            }
            return size;
        }

        public void setIntValue(WmiAttributeSet set, int value)
        {
            ((G2DAttributeSet) set).setLineStyle(value);
        }
    }
}
