package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiEnumeratedAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiValidForTypeMK;

import java.util.HashMap;

/**
 * The model for the mspace MathML element.
 * 
 */
public class WmiMathSpaceModel extends WmiAbstractMathTokenModel implements WmiMathModel, WmiValidForTypeMK
{
    private WmiMathSemantics semantics;
    /**
     * One shared instance serves every space model created by these constructors.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String DEPTH = "depth";
    public static final String LINEBREAK = "linebreak";
    public static final String LINEBREAK_AUTO = "auto";
    public static final String LINEBREAK_NEWLINE = "newline";
    public static final String LINEBREAK_INDENTING_NEWLINE = "indentingnewline";
    public static final String LINEBREAK_INCREASE_INDENT_NEWLINE = "increaseindentnewline";
    public static final String LINEBREAK_DECREASE_INDENT_NEWLINE = "decreaseindentnewline";
    public static final String LINEBREAK_FIRSTPROC_NEWLINE = "firstprocnewline";
    public static final String LINEBREAK_NO_BREAK = "nobreak";
    public static final String LINEBREAK_GOOD_BREAK = "goodbreak";
    public static final String LINEBREAK_BAD_BREAK = "badbreak";

    /**
     * Constructs a new instance of the WmiMathSpaceModel
     * 
     * @param doc
     *            the WmiMathDocumentModel that this instance will belong to.
     */
    public WmiMathSpaceModel(WmiMathDocumentModel doc)
    {
        super(doc);
        try
        {
            // A fresh WmiMathSpaceAttributeSet always passes the type check in setAttributes. A
            // write-access failure is only logged, and construction continues.
            setAttributes(createCompatibleAttributeSet());
        }
        catch (WmiNoWriteAccessException wae)
        {
            WmiErrorLog.log(wae);
        }
        // Semantics are assigned after the attributes in every constructor, so toDag only returns
        // null if setSemantics(null) is called later.
        setSemantics(IMPLIED_SEMANTICS);
    }


    public WmiMathSpaceModel(WmiMathDocumentModel doc, String contents)
    {
        super(doc, contents);
        setSemantics(IMPLIED_SEMANTICS);
    }


    public WmiMathSpaceModel(WmiMathDocumentModel doc, String contents, WmiAttributeSet attributes)
    {
        super(doc, contents);
        try
        {
            // Attributes that are not a WmiMathSpaceAttributeSet are rejected by setAttributes
            // with a logged error, not an exception.
            setAttributes(attributes);
        }
        catch (WmiNoWriteAccessException wae)
        {
            WmiErrorLog.log(wae);
        }
        setSemantics(IMPLIED_SEMANTICS);
    }


    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_SPACE;
    }


    public Dag toDag() throws WmiNoReadAccessException
    {
        Dag dag = null;
        // Without semantics there is nothing to convert, and the result is null.
        if (semantics != null)
        {
            dag = semantics.toDag(this);
        }
        return dag;
    }


    public void setSemantics(WmiMathSemantics semantics)
    {
        this.semantics = semantics;
    }


    public WmiMathSemantics getSemantics()
    {
        return semantics;
    }


    /**
     * Set the attributes of this WmiMathSpaceModel. If the new attributes belong to a valid
     * WmiMathSpaceAttributeSet, then the base method will be called. Otherwise, an error message
     * is logged.
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException
    {
        // A set of any other type, including null, is logged and ignored, leaving the current
        // attributes in place without throwing.
        if (set instanceof WmiMathSpaceAttributeSet)
        {
            super.setAttributes(set);
        }
        else
        {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }


    /**
     * Creates a new WmiMathSpaceAttributeSet
     */
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiMathSpaceAttributeSet();
    }


    public boolean forceSave(Object key, Object value)
    {
        // No attribute of a space model is ever forced to be saved.
        return false;
    }


    public boolean useScriptSize(WmiModel child)
    {
        // no children
        return false;
    }


    /**
     * A space model provides no type MK; callers get null.
     */
    public Dag getTypeMk()
    {
        return null;
    }


    public boolean suppliesOwnTypeMK()
    {
        return false;
    }


    /**
     * A space model cannot be partly selected across its boundary.
     */
    public boolean isCrossBoundarySubselectable()
    {
        return false;
    }

    /*
     * <!ENTITY % GlobalAtts "definitionURL CDATA #IMPLIED encoding CDATA #IMPLIED" > <!-- style info
     * attributes --> <!ENTITY % MathMLElement.attributes "class CDATA #IMPLIED style CDATA
     * #IMPLIED xref CDATA #IMPLIED id CDATA #IMPLIED href CDATA #IMPLIED %GlobalAtts;" > <!--
     * Attributes shared by all token schema --> <!ENTITY % TokenAtts "%MathMLElement.attributes;
     * mathvariant %MathVariant.class; 'normal' mathsize %LengthOrSize.datatype; #IMPLIED mathcolor
     * %Color.datatype; #IMPLIED mathbackground %Color.datatype; #IMPLIED" > 
     *
     *  <!ATTLIST mspace %TokenAtts; width %LengthOrPercent.datatype; #IMPLIED height
     *  %LengthOrPercent.datatype; #IMPLIED depth %LengthOrPercent.datatype; #IMPLIED linebreak
     *  %linebreak.datatype; #IMPLIED >
     */
    public static class WmiMathSpaceAttributeSet extends WmiMathAttributeSet
    {
        public static final String[] ATTRIBUTES =
        {
            WmiMathSpaceModel.HEIGHT,
            WmiMathSpaceModel.WIDTH,
            WmiMathSpaceModel.DEPTH,
            WmiMathSpaceModel.LINEBREAK
        };
           
        /**
         * The default dimensions are created with no fallback; width uses em units, while height
         * and depth use ex units.
         */
        private static final WmiDimensionUnit DEFAULT_HEIGHT = WmiDimensionUnit
            .createDimension("0ex", null);

        private static final WmiDimensionUnit DEFAULT_WIDTH = WmiDimensionUnit.createDimension(
            "0em", null);

        private static final WmiDimensionUnit DEFAULT_DEPTH = WmiDimensionUnit.createDimension(
            "0ex", null);
        
        /**
         * Index into LINEBREAK_OPTIONS; 0 selects "auto".
         */
        public static final int DEFAULT_LINEBREAK = 0;
        
        /**
         * The position of each entry is the int stored in the linebreak field, not the order of
         * the constants above. For example, "newline" is stored as 2 and "badbreak" as 5.
         * Reordering or inserting entries changes the meaning of stored values, and "auto" must
         * stay first because DEFAULT_LINEBREAK is 0.
         */
        public static final String[] LINEBREAK_OPTIONS =
        {
            WmiMathSpaceModel.LINEBREAK_AUTO,
            WmiMathSpaceModel.LINEBREAK_NO_BREAK,
            WmiMathSpaceModel.LINEBREAK_NEWLINE,
            WmiMathSpaceModel.LINEBREAK_INDENTING_NEWLINE,
            WmiMathSpaceModel.LINEBREAK_GOOD_BREAK,
            WmiMathSpaceModel.LINEBREAK_BAD_BREAK,
            WmiMathSpaceModel.LINEBREAK_INCREASE_INDENT_NEWLINE,
            WmiMathSpaceModel.LINEBREAK_DECREASE_INDENT_NEWLINE,
            WmiMathSpaceModel.LINEBREAK_FIRSTPROC_NEWLINE
        };
        
        // Define the table of keys for this attribute set.
        public static final WmiAttributeKey[] SPACE_KEYS =
        {
            new HeightKey(),
            new WidthKey(),
            new DepthKey(),
            new LinebreakKey()
        };
        
        /**
         * Font keys followed by the four mspace keys; getKeys returns this combined table rather
         * than SPACE_KEYS alone.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS = WmiAbstractArrayAttributeSet
            .createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, SPACE_KEYS);

        /**
         * Static, so a single key map is shared by every WmiMathSpaceAttributeSet. A call to
         * setKeyMap on any instance replaces it for all instances.
         */
        private static HashMap keyMap = null;
        /**
         * Static cache shared by every instance of this set.
         */
        private static HashMap cache = new HashMap();
        
        
        /**
         * The height of the mathspace. Default: 0ex
         */
        private WmiDimensionUnit height = WmiMathSpaceAttributeSet.DEFAULT_HEIGHT;

        /**
         * The width of the mathspace. Default: 0em
         */
        private WmiDimensionUnit width = WmiMathSpaceAttributeSet.DEFAULT_WIDTH;

        /**
         * The depth of the mathspace. Default: 0ex
         */
        private WmiDimensionUnit depth = WmiMathSpaceAttributeSet.DEFAULT_DEPTH;
        
        /**
         * The value of the linebreak attribute (the default, auto)
         */
        private int linebreak = WmiMathSpaceAttributeSet.DEFAULT_LINEBREAK;
        
        
        /**
         * Constructs a new instance of the WmiMathSpaceAttributeSet (with default attribute values).
         */
        public WmiMathSpaceAttributeSet()
        {
        }


        /**
         * Constructs a new instance of the WmiMathSpaceAttributeSet (initialized with the values in
         * the given attribute set).
         * 
         * @param source
         *            the set of attribute values to use.
         */
        public WmiMathSpaceAttributeSet(WmiMathSpaceAttributeSet source)
        {
            // The dimension objects are shared by reference with the source, not duplicated.
            super(source);
            this.width = source.width;
            this.height = source.height;
            this.depth = source.depth;
            this.linebreak = source.linebreak;
        }


        /**
         * Add the attribute attr-value pairs from a new set of attributes to this set of
         * attributes. Any keys that already exist in this set are replaced.
         * 
         * @param set
         *            the new attributes from which we should extract our new value.
         */
        public void addAttributes(WmiAttributeSet set)
        {
            // The base attributes are merged first. The four mspace fields are copied only from
            // another WmiMathSpaceAttributeSet, and then all of them are replaced, even where the
            // source still holds defaults.
            super.addAttributes(set);
            if (set instanceof WmiMathSpaceAttributeSet)
            {
                WmiMathSpaceAttributeSet source = (WmiMathSpaceAttributeSet) set;
                this.width = source.width;
                this.height = source.height;
                this.depth = source.depth;
                this.linebreak = source.linebreak;
            }
        }

        /**
         * Gets the linebreak value.
         * 
         * @return the value of the linebreak attribute.
         */
        public String getLinebreak()
        {
            // The stored int is a position in LINEBREAK_OPTIONS, so it must lie between 0 and 8;
            // any other value makes this lookup throw ArrayIndexOutOfBoundsException.
            return WmiMathSpaceAttributeSet.LINEBREAK_OPTIONS[linebreak];
        }
        
        
        /**
         * Gets the width value.
         * 
         * @return the dimension value of the width attribute.
         */
        public WmiDimensionUnit getWidth()
        {
            return this.width == null ? WmiMathSpaceAttributeSet.DEFAULT_WIDTH : this.width;
        }


        /**
         * Gets the height value.
         * 
         * @return the dimension value of the height attribute.
         */
        public WmiDimensionUnit getHeight()
        {
            return this.height == null ? WmiMathSpaceAttributeSet.DEFAULT_HEIGHT : this.height;
        }


        /**
         * Gets the depth value.
         * 
         * @return the dimension value of the depth attribute.
         */
        public WmiDimensionUnit getDepth()
        {
            return this.depth == null ? WmiMathSpaceAttributeSet.DEFAULT_DEPTH : this.depth;
        }


        /**
         * Makes a copy of all the atributes stored by this attribute set.
         * 
         * @return a copy of all the attribute values.
         */
        public WmiAttributeSet copyAttributes()
        {
            return new WmiMathSpaceAttributeSet(this);
        }


        /**
         * Determines whether or not the attribute values for the two sets are equal.
         * 
         * @param obj
         *            the object to compare against.
         * @return true if the two objects have equal attribute values (and they are both
         *         WmiMathSpaceAttributeSets); false otherwise.
         */
        public boolean equals(Object obj)
        {
            // Identity short-circuits. Otherwise the base attributes must match and the other
            // object must be a WmiMathSpaceAttributeSet before the mspace fields are compared.
            boolean equals = false;

            if (this == obj)
            {
                equals = true;
            }
            else if (super.equals(obj) && obj instanceof WmiMathSpaceAttributeSet)
            {
                WmiMathSpaceAttributeSet ref = (WmiMathSpaceAttributeSet) obj;
                equals = ref.linebreak == this.linebreak;
                // This dereferences the fields directly, so equals relies on height, width and
                // depth being non-null. The getters substitute defaults for null, but this does
                // not.
                equals &= this.height.equals(ref.height);
                equals &= this.width.equals(ref.width);
                equals &= this.depth.equals(ref.depth);
            }

            return equals;
        }


        /**
         * Hash code based on the attribute values.
         * 
         * @return the hashcode of this attribute set.
         */
        public int hashCode()
        {
            int code = super.hashCode();
            code ^= linebreak;
            // Uses the same fields as equals, so equal sets hash alike. As in equals, a null
            // dimension field here throws NullPointerException.
            code ^= this.height.hashCode();
            code ^= this.width.hashCode();
            code ^= this.depth.hashCode();
            return code;
        }


        protected HashMap getKeyMap()
        {
            return keyMap;
        }


        public WmiAttributeKey[] getKeys()
        {
            return WmiMathSpaceAttributeSet.EXTENDED_KEYS;
        }


        protected void setKeyMap(HashMap map)
        {
            keyMap = map;
        }


        public HashMap getCache()
        {
            return cache;
        }

        
        /**
         * Defines the attribute key for the height, width, and depth of the mspace.
         * Non-dimension values are parsed with WmiDimensionUnit.createDimension, using the
         * key's default dimension.
         */
        public static abstract class DimensionKey extends WmiStringAttributeKey
        {

            private WmiDimensionUnit defaultDimension;


            public DimensionKey(String name, WmiDimensionUnit defaultValue)
            {
                // The string default is left null; the real default is the dimension kept in
                // defaultDimension.
                super(name, null);
                defaultDimension = defaultValue;
            }

            public String getStringValue(WmiAttributeSet set)
            {
                Object value = getValue(set);
                // A null dimension becomes a null string instead of the default's text.
                return (value != null) ? value.toString() : null;
            }

            public void setStringValue(WmiAttributeSet set, String value)
            {
                this.setValue(set, value);
            }

            public Object getValue(WmiAttributeSet set)
            {
                // Reads the raw field through getDimension, not the null-substituting getter, so
                // this can return null.
                return this.getDimension((WmiMathSpaceAttributeSet) set);
            }

            public abstract WmiDimensionUnit getDimension(WmiMathSpaceAttributeSet set);


            public void setValue(WmiAttributeSet set, Object value)
            {
                WmiDimensionUnit unit = null;
                if (value instanceof WmiDimensionUnit)
                {
                    unit = (WmiDimensionUnit) value;
                }
                else
                {
                    // Any other value is turned into a string and parsed, with the key's default
                    // dimension passed as the fallback. The value must not be null, since toString
                    // is called on it.
                    unit = WmiDimensionUnit.createDimension(value.toString(), this.defaultDimension);
                }

                this.setDimension((WmiMathSpaceAttributeSet) set, unit);
            }


            /**
             * Sets the dimension of the mspace on the given WmiMathSpaceAttributeSet.
             * 
             * @param value
             *            the new dimension.
             */
            public abstract void setDimension(WmiMathSpaceAttributeSet set, WmiDimensionUnit value);

        }

        /**
         * The attribute key for the height of the mspace.
         */
        public static class HeightKey extends DimensionKey
        {

            public HeightKey()
            {
                super(WmiMathSpaceModel.HEIGHT, WmiMathSpaceAttributeSet.DEFAULT_HEIGHT);
            }

            /**
             * Gets the height of the mspace from the given attribute set.
             * 
             * @param set
             *            the WmiMathSpaceAttributeSet to obtain the value from.
             * @return the height
             */
            public WmiDimensionUnit getDimension(WmiMathSpaceAttributeSet set)
            {
                return set.height;
            }


            /**
             * Sets the height of the mspace on the given WmiMathSpaceAttributeSet.
             * 
             * @param value
             *            the new height.
             */
            public void setDimension(WmiMathSpaceAttributeSet set, WmiDimensionUnit value)
            {
                set.height = value;
            }
        }

        /**
         * The attribute key for the width of the mspace.
         */
        public static class WidthKey extends DimensionKey
        {

            public WidthKey()
            {
                super(WmiMathSpaceModel.WIDTH, WmiMathSpaceAttributeSet.DEFAULT_WIDTH);
            }

            /**
             * Gets the width of the mspace from the given attribute set.
             * 
             * @param set
             *            the WmiMathSpaceAttributeSet to obtain the value from.
             * @return the width
             */
            public WmiDimensionUnit getDimension(WmiMathSpaceAttributeSet set)
            {
                return set.width;
            }


            /**
             * Sets the width of the mspace on the given WmiMathSpaceAttributeSet.
             * 
             * @param value
             *            the new width.
             */
            public void setDimension(WmiMathSpaceAttributeSet set, WmiDimensionUnit value)
            {
                set.width = value;
            }
        }

        /**
         * The attribute key for the depth of the mspace.
         */
        public static class DepthKey extends DimensionKey
        {

            public DepthKey()
            {
                super(WmiMathSpaceModel.DEPTH, WmiMathSpaceAttributeSet.DEFAULT_DEPTH);
            }

            /**
             * Gets the depth of the mspace from the given attribute set.
             * 
             * @param set
             *            the WmiMathSpaceAttributeSet to obtain the value from.
             * @return the depth
             */
            public WmiDimensionUnit getDimension(WmiMathSpaceAttributeSet set)
            {
                return set.depth;
            }


            /**
             * Sets the depth of the mspace on the given WmiMathSpaceAttributeSet.
             * 
             * @param value
             *            the new depth.
             */
            public void setDimension(WmiMathSpaceAttributeSet set, WmiDimensionUnit value)
            {
                set.depth = value;
            }
        }

        /**
         * LinebreakKey is the attribute key for the mspace linebreak attribute.
         */
        public static class LinebreakKey extends WmiEnumeratedAttributeKey
        {

            protected LinebreakKey()
            {
                super(
                    WmiMathSpaceModel.LINEBREAK, 
                    WmiMathSpaceAttributeSet.LINEBREAK_OPTIONS, 
                    WmiMathSpaceAttributeSet.DEFAULT_LINEBREAK);
            }


            public int getIntValue(WmiAttributeSet set)
            {
                // The set must be a WmiMathSpaceAttributeSet, otherwise the cast throws
                // ClassCastException.
                return ((WmiMathSpaceAttributeSet) set).linebreak;
            }
            
            /**
             * No range check is made here. The value must be a valid index into LINEBREAK_OPTIONS
             * or getLinebreak will fail later.
             */
            public void setIntValue(WmiAttributeSet set, int value)
            {
                ((WmiMathSpaceAttributeSet) set).linebreak = value;
            }
        }
    }

}
