package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiValidForTypeMK;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Model used for representing Unicode glyph text characters. This class represents a glyph which is either expressible
 * via a font family and index or a glyph which can be expressed via an entity reference.  The value of its length
 * property will change appropriately.
 * 
 */
public class WmiMathGlyphModel extends WmiAbstractMathTokenModel implements WmiMathTokenModel, WmiFontAttributeSource,
        WmiValidForTypeMK
{

    /**
     * The <code>WmiMathSemantics</code> object associated with this model.
     */
    private WmiMathSemantics semantics = null;

    /**
     * One shared semantics instance is assigned by both constructors, so every glyph model starts
     * with the same object until setSemantics replaces it.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * This is kept outside the attribute set, so it stays null until setGlyphParent is called and
     * copyAttributes never carries it.
     */
    private WmiAbstractMathTokenModel glyphParent = null;

    /**
     * Default constructor initializes the model to a space character.
     * 
     * @param doc the associated document
     * @throws WmiNoWriteAccessException if the model can not be edited
     */
    public WmiMathGlyphModel(WmiMathDocumentModel doc) throws WmiNoWriteAccessException
    {
        // The initial contents are a single space character.
        super(doc, " ");
        setSemantics(IMPLIED_SEMANTICS);
    }

    public WmiMathGlyphModel(WmiMathDocumentModel doc, String contents, WmiAttributeSet attributes)
    {
        super(doc, contents);
        // A write-access failure is only logged, so construction still completes and semantics are
        // still set, but the model keeps its default attributes.
        try
        {
            setAttributes(attributes);
        }
        catch (WmiNoWriteAccessException wae)
        {
            WmiErrorLog.log(wae);
        }
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#getLength()
     */
    public int getLength() throws WmiNoReadAccessException
    {
        // The cast relies on the attribute set being the glyph set built by
        // createCompatibleAttributeSet.
        WmiMathGlyphAttributeSet attrs = (WmiMathGlyphAttributeSet)getAttributesForRead();
        // An empty font family means the glyph is given by its alt text, so the length is that
        // text's character count: an alt of "abc" gives 3. FontFamilyKey stores "" for any family
        // not installed, so such glyphs also take this path.
        if (attrs.getFontFamily().equals(""))
        {
            return attrs.getAlt() != null ? attrs.getAlt().length() : 0;
        }
        else // if this is in a glyph font, the model is always length one
        {
            return 1;
        }
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#isComposite()
     */
    public boolean isComposite()
    {
        return false;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#getTag()
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_GLYPH;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#isVisible()
     */
    public boolean isVisible() throws WmiNoReadAccessException
    {
        return true;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiModel#createCompatibleAttributeSet()
     */
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiMathGlyphAttributeSet();
    }

    /**
     * Gets the content of this token.
     * 
     * @return always <code>null</code> for glyph models.
     */
    public String getTokenContents() throws WmiNoReadAccessException
    {
        // The glyph's content lives in its alt and index attributes, not in token contents.
        return null;
    }


    /**
     * Returns the parent of the glyph, as assigned by <code>setGlyphParent</code>.
     */
    public WmiAbstractMathTokenModel getGlyphParent()
    {
        return glyphParent;
    }

    /**
     * Sets the parent of the glyph.
     */
    public void setGlyphParent(WmiAbstractMathTokenModel model) throws WmiNoWriteAccessException
    {
        this.glyphParent = model;
    }

    /**
     * Gets the <code>WmiMathSemantics</code> object associated with this model.
     * 
     * @return the <code>WmiMathSemantics</code> object associated with this model.
     */
    public WmiMathSemantics getSemantics()
    {
        return semantics;
    }

    /**
     * Sets the <code>WmiMathSemantics</code> object associated with this model.
     * 
     * @param semantics the math semantics object to associate with this model. This value may be
     *            <code>null</code>.
     */
    public void setSemantics(WmiMathSemantics semantics)
    {
        this.semantics = semantics;
    }

    /**
     * Creates a DAG that represents the content and semantics of the underlying model.
     * 
     * @throws WmiNoReadAccessException if the model cannot be read.
     * @return a constructed DAG, or <code>null</code> if there are no semantics
     */
    public Dag toDag() throws WmiNoReadAccessException
    {
        // With no semantics there is nothing to convert, so null is returned rather than an empty
        // DAG.
        return (semantics == null) ? null : semantics.toDag(this);
    }

    /**
     * Returns the name of the named font style associated with this object.
     * 
     * @return The name of the font style, or <code>null</code> if this model does not use named font styles.
     * @throws WmiNoReadAccessException If the model does not have permission to have its read lock acquired.
     */
    public String getNamedFontStyle() throws WmiNoReadAccessException
    {
        String name = null;
        final WmiAttributeSet attrs = getAttributesForRead();
        if (attrs != null)
        {
            // A missing set or a missing "font_style_name" entry both give null; any stored value
            // is turned into its string form.
            final Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null)
            {
                name = nameObj.toString();
            }
        }

        return name;
    }

    /**
     * Sets the font being used by this model from a named font style.
     * 
     * @param name The new named font style.
     * @throws WmiNoWriteAccessException If the model does not have permission to have its write lock acquired.
     * @throws WmiNoReadAccessException
     */
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The named style is resolved into a separate font set and then merged with addAttributes,
        // rather than replacing the whole attribute set.
        final WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, this.getDocument());
        addAttributes(defSet);
    }

    /**
     * Extends the math attribute set with an alt text and a glyph index, which addAttribute
     * handles directly rather than passing to the parent set.
     */
    public static class WmiMathGlyphAttributeSet extends WmiMathAttributeSet
    {
        /**
         * Static, so one key map is shared by every glyph attribute set; it stays null until
         * setKeyMap assigns it.
         */
        private static HashMap keyMap = null;
        public static final String ALT = "alt";
        public static final String INDEX = "index";
        public static final String[] ATTRIBUTES = { ALT, INDEX };

        public static final WmiAttributeKey[] GLYPH_KEYS = { new AltKey(), new IndexKey(),
                new WmiMathGlyphAttributeSet.FontFamilyKey(), };

        /**
         * The parent's keys plus the glyph keys; getKeys returns this combined array.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS = WmiAbstractArrayAttributeSet.createExtendedKeySet(
            WmiMathAttributeSet.EXTENDED_KEYS, WmiMathGlyphAttributeSet.GLYPH_KEYS);

        
        private String alt = null;
        /**
         * Starts at -1, the same value IndexKey and getIndex use as their default.
         */
        private Integer index = new Integer(-1);

        /**
         * Creates an empty attribute, needed by <code>createCompatibleAttributeSet</code>.
         * 
         * @see createCompatibleAttributeSet
         */
        public WmiMathGlyphAttributeSet()
        {
            super();
        }

        /**
         * Copy constructor
         * 
         * @param source
         */
        public WmiMathGlyphAttributeSet(WmiMathGlyphAttributeSet source)
        {
            super(source);
            // Both fields hold immutable objects, so sharing the references means neither set can
            // change the other through them.
            this.alt = source.alt;
            this.index = source.index;
        }

        public WmiAttributeKey[] getKeys()
        {
            return EXTENDED_KEYS;
        }

        protected HashMap getKeyMap()
        {
            return keyMap;
        }

        protected void setKeyMap(HashMap newKeyMap)
        {
            keyMap = newKeyMap;
        }

        public static class IndexKey extends WmiIntAttributeKey
        {
            /**
             * Creates the key for the index attribute, defaulting to -1.
             */
            public IndexKey()
            {
                super(INDEX, -1);
            }

            public int getIntValue(WmiAttributeSet attributeSet)
            {
                // A null index reads as the key's default of -1.
                return ((WmiMathGlyphAttributeSet)attributeSet).index != null ?
                    ((WmiMathGlyphAttributeSet)attributeSet).index.intValue() : getDefaultValue();
            }

            public void setIntValue(WmiAttributeSet attributeSet, int value)
            {
                ((WmiMathGlyphAttributeSet)attributeSet).index = new Integer(value);
            }
        }

        public static class AltKey extends WmiStringAttributeKey
        {

            /**
             * Creates the key for the alt attribute, defaulting to the empty string.
             */
            public AltKey()
            {
                super(ALT, "");
            }
            
            public String getStringValue(WmiAttributeSet attributeSet)
            {
                // The field is returned as stored, so a set whose alt was never assigned yields
                // null here rather than the key's default of "".
                return ((WmiMathGlyphAttributeSet)attributeSet).alt;
            }

            public void setStringValue(WmiAttributeSet attributeSet, String value)
            {
                ((WmiMathGlyphAttributeSet)attributeSet).alt = value;
            }
        }

        public static class FontFamilyKey extends WmiMathAttributeSet.FontFamilyKey
        {
            /**
             * Returns the typeface's face field.
             */
            public String getStringValue(WmiAttributeSet attributeSet)
            {
                return ((WmiFontAttributeSet)attributeSet).getFamily();
            }

            /**
             * Sets the typeface's face field.
             */
            public void setStringValue(WmiAttributeSet attributeSet, String value)
            {
                // Arrays.binarySearch gives a defined result only on a sorted array, so this
                // depends on the resolver returning the names sorted.
                String[] list = WmiFontResolver.getAvailableFontFamilyNames();
                // An unknown family is stored as "", which makes the model measure and behave as
                // an alt-text glyph.
                if (Arrays.binarySearch(list, value) >= 0)
                {
                    ((WmiFontAttributeSet)attributeSet).setFamily(value);
                }
                else
                {
                    ((WmiFontAttributeSet)attributeSet).setFamily("");
                }
            }
        } // end of font family key

        /**
         * Creates a copy of this set of attributes.
         * 
         * @return A copy of this set of attributes.
         */
        public WmiAttributeSet copyAttributes()
        {
            return new WmiMathGlyphAttributeSet(this);
        }

        public String getAlt()
        {
            return alt;
        }

        public String getFontFamily()
        {
            // The family is read through the generic attribute lookup under the key "fontfamily".
            return (String)getAttribute("fontfamily");
        }

        public int getIndex()
        {
            return index != null ? index.intValue() : -1;
        }

        public void addAttribute(Object key, Object value)
        {
            if (ALT.equals(key))
            {
                // The value must be non-null; it is stored in its string form.
                this.alt = value.toString();
            }
            else if (INDEX.equals(key))
            {
                // Integer.decode also accepts hex and octal forms: "65" and "0x41" both give 65,
                // while "010" gives 8. Any non-numeric text throws NumberFormatException.
                this.index = Integer.decode(value.toString());
            }
            else
            {
                super.addAttribute(key, value);
            }
        }

        public void addAttributes(WmiAttributeSet attributes)
        {
            // The parent merge runs first. Alt and index are then copied only from another glyph
            // set, overwriting them even when the source's alt is null. Any other kind of set
            // leaves them unchanged.
            super.addAttributes(attributes);
            
            if (attributes instanceof WmiMathGlyphAttributeSet)
            {
                WmiMathGlyphAttributeSet source = (WmiMathGlyphAttributeSet)attributes;
                this.alt = source.alt;
                this.index = source.index;
            }
        }
        
    }

    /**
     * Overrides <code>WmiModel.useScriptSize(WmiModel)</code> for math glyphs.
     *
     * @param child not used for math glyphs; it is ignored in the implementation here.
     * @return always <code>false</code>
     */
    public boolean useScriptSize(WmiModel child)
    {
        return false;
    }

    public boolean forceSave(Object context, Object value)
    {
        return false;
    }

    public Dag getTypeMk()
    {
        return null;
    }

    /**
     * @return false indicating that glyph models do not supply their own context
     */
    public boolean suppliesOwnTypeMK()
    {
        return false;
    }

}
