/*
 * Models a superscript as a two-child math node, with the base at child 0 and the superscript at
 * child 1. Every constructor installs one shared implied-semantics object, and toDag hands
 * conversion to whatever semantics the model holds at that time. Attributes are limited to a
 * nested attribute set that adds a single integer superscript shift to the ordinary math
 * attributes. When a new base is placed at index 0, replaceChildren may wrap it in a fenced model
 * first, so that a row holding a visible superscript is drawn in brackets.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.HashMap;

public class WmiSuperscriptModel extends WmiTwoArgumentMathModel 
{
    /**
     * A single stateless instance is shared by all superscript models; it is both their default
     * semantics and the fallback toDag uses when the semantics have been cleared.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    public WmiSuperscriptModel( WmiMathDocumentModel document, WmiModel base, WmiModel superscript,
        WmiMathContext context )
        throws WmiNoWriteAccessException
    {
        super( document, base, superscript );
        this.setSemantics( WmiSuperscriptModel.IMPLIED_SEMANTICS );
    }


    /**
     * The array is stored directly as the child list, so this constructor does not pass through
     * replaceChildren and never applies the base-bracketing below.
     */
    public WmiSuperscriptModel( WmiMathDocumentModel document, WmiMathModel[] childModels, WmiMathContext context )
    {
        super(document);
        this.children = childModels;
        this.setSemantics( WmiSuperscriptModel.IMPLIED_SEMANTICS );
     }

    /**
     * Creates a model with no children; callers must add the base and superscript before getChild
     * or toDag can work on them.
     */
    public WmiSuperscriptModel(WmiMathDocumentModel doc)
    {
        super(doc);
        this.setSemantics( WmiSuperscriptModel.IMPLIED_SEMANTICS );
    }

    @Override
    public WmiModelTag getTag()
    {
        return WmiModelTag.MATH_SUPERSCRIPT;
    }

    @Override
    public Dag toDag() throws WmiNoReadAccessException
    {
        WmiMathSemantics semantics = this.getSemantics();
        // A null semantics value does not make toDag return null; conversion falls back to the
        // implied semantics instead.
        return semantics != null ? semantics.toDag( this ) : WmiSuperscriptModel.IMPLIED_SEMANTICS.toDag( this );
    }

    /**
     * Any other attribute type is logged and not applied, which keeps foreign keys out of this
     * model's attributes.
     */
    @Override
    public void setAttributes( WmiAttributeSet set ) throws WmiNoWriteAccessException
    {
        // Only accept WmiSuperscriptAttributeSet instances
        if( set instanceof WmiSuperscriptAttributeSet )
        {
            super.setAttributes( set );
        }
        else
        {
            WmiErrorLog.log( new Exception( "Invalid attribute set" ) );
        }
    }

    @Override
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        // This supplies the class that setAttributes accepts, so sets made through it pass that
        // check.
        return new WmiSuperscriptAttributeSet();
    }

    @Override
    public boolean isCrossBoundarySubselectable()
    {
        // at the moment, we are handling superscripts as "fenced" objects, so
        // they shouldn't complicate in-line traversal
        return false;
    }

    /*
     * Determine whether the given child is drawn at script size: every
     * child except the base is.
     */
    @Override
    public boolean useScriptSize( WmiModel model ) throws WmiNoReadAccessException
    {
        // the base is child 0
        return getChildCount() > 0 ? model != getChild( 0 ) : false;
    }

    /**
     * Adds one integer key, superscriptshift, to the standard math attribute keys; its value
     * defaults to 0 and is copied, compared and hashed along with the inherited attributes.
     */
    public static class WmiSuperscriptAttributeSet extends WmiMathAttributeSet
    {
        public static final String[] ATTRIBUTES =
        { "superscriptshift" };

        public static final WmiAttributeKey[] SUPER_KEYS =
        { new SuperscriptKey() };

        /**
         * Puts the math keys and the superscript key together into the full key list that getKeys
         * reports.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_SUPER =
            WmiAbstractArrayAttributeSet.createExtendedKeySet( WmiMathAttributeSet.getMathKeys(), SUPER_KEYS );

        /**
         * Static, so a key map stored through setKeyMap is shared by every instance of this set
         * class; it stays null until that happens.
         */
        private static HashMap keyMap = null;

        // shared cache for this attribute set class
        private static HashMap cache = new HashMap();

        protected int superscriptShiftProperty;

        public WmiSuperscriptAttributeSet()
        {
            super();
            // Zero matches the SuperscriptKey default, so a fresh set and a set read through the
            // key agree.
            this.superscriptShiftProperty = 0;
        }

        public WmiSuperscriptAttributeSet( WmiSuperscriptAttributeSet attributes )
        {
            super( attributes );
            this.superscriptShiftProperty = attributes.superscriptShiftProperty;
        }

        @Override
        public WmiAttributeSet copyAttributes()
        {
            return new WmiSuperscriptAttributeSet( this );
        }

        @Override
        public void addAttributes( WmiAttributeSet set )
        {
            // The inherited attributes are merged first. The shift is then taken from a
            // superscript set or from a sub-sup set, and any other set leaves it unchanged.
            super.addAttributes( set );

            if( set instanceof WmiSuperscriptAttributeSet )
            {
                WmiSuperscriptAttributeSet attributes = (WmiSuperscriptAttributeSet)set;
                this.superscriptShiftProperty = attributes.superscriptShiftProperty;
            }
            else if( set instanceof WmiSubSupModel.WmiSubSupAttributeSet )
            {
                WmiSubSupModel.WmiSubSupAttributeSet attributes = (WmiSubSupModel.WmiSubSupAttributeSet)set;
                this.superscriptShiftProperty = attributes.superscriptShiftProperty;
            }
        }

        public int getSuperscriptShift()
        {
            return superscriptShiftProperty;
        }

        @Override
        public boolean equals( Object obj )
        {
            boolean equals = false;
            if( this == obj )
            {
                equals = true;
            }
            else
            {
                // Equality requires the inherited attributes to match first. An object that is
                // equal at that level but is not a superscript attribute set still compares false,
                // because equals starts out false.
                if( !super.equals( obj ) )
                {
                    return equals;
                }

                if( obj instanceof WmiSuperscriptAttributeSet )
                {
                    WmiSuperscriptAttributeSet that = (WmiSuperscriptAttributeSet)obj;
                    equals = that.superscriptShiftProperty == this.superscriptShiftProperty;
                }
            }
            return equals;
        }

        @Override
        public int hashCode()
        {
            int code = super.hashCode();
            // The shift is XORed into the inherited hash, so two sets that are equal by equals
            // hash the same. For example, a shift of 3 flips the two lowest bits of the base hash.
            code = code ^ superscriptShiftProperty;
            return code;
        }

        @Override
        protected HashMap getKeyMap()
        {
            return keyMap;
        }

        @Override
        public WmiAttributeKey[] getKeys()
        {
            return WmiSuperscriptAttributeSet.EXTENDED_KEYS_SUPER;
        }

        @Override
        protected void setKeyMap( HashMap map )
        {
            keyMap = map;
        }

        @Override
        public HashMap getCache()
        {
            return cache;
        }

        /**
         * The key reads and writes the field directly. Reading any other set type returns 0, and
         * writing to one does nothing.
         */
        public static class SuperscriptKey extends WmiIntAttributeKey
        {
            protected SuperscriptKey()
            {
                super( "superscriptshift", 0 );
            }

            @Override
            public int getIntValue( WmiAttributeSet set )
            {
                return set instanceof WmiSuperscriptAttributeSet ? ( (WmiSuperscriptAttributeSet)set ).superscriptShiftProperty
                    : 0;
            }

            @Override
            public void setIntValue( WmiAttributeSet set, int value )
            {
                if( set instanceof WmiSuperscriptAttributeSet )
                {
                    ( (WmiSuperscriptAttributeSet)set ).superscriptShiftProperty = value;
                }
            }
        }
    }
    
    /**
     * Runs the bracketing check only when the replacement starts at index 0, which is the base
     * slot, and the new base is an inline row that is not already fenced. Only the first
     * superscript child found in that row is examined. It counts as visible if its base or its
     * script is a text model whose trimmed text is non-empty. The row is then wrapped unless its
     * first and last children are both candidate brackets. For example, a row made of a visible
     * superscript followed by "+ 1" becomes a fenced base, so the outer script applies to the
     * whole row.
     */
    @Override
    public void replaceChildren( WmiModel[] newChildren, int index, int count ) 
        throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // Under certain conditions, we want to wrap the base of a superscript
        // in brackets.  Namely, if it is an inline math model whose first
        // superscript child has a non-empty text base or superscript, and is not a fence already
        // nor a row that starts and ends with brackets.
        if ( newChildren != null && newChildren.length > 0 && index == 0 && newChildren[0] instanceof WmiInlineMathModel
                && !(newChildren[0] instanceof WmiMathFencedModel))
        {
            WmiInlineMathModel mdl = ( WmiInlineMathModel )newChildren[0];
            // do the check
            try
            {
                // The loop stops at the first superscript child. Later superscripts never change
                // hasSuperscript, even if the first one is empty.
                int numChildren = mdl.getChildCount();
                boolean hasSuperscript = false;
                for (int i = 0; i < numChildren; i++)
                {
                    if (mdl.getChild( i ) instanceof WmiSuperscriptModel)
                    {
                        WmiSuperscriptModel child = ( WmiSuperscriptModel )mdl.getChild( i );
                        // check if one of the children is non-empty (we omit all other cases)
                        boolean empty = true;
                        if ( child.getChild( 0 ) instanceof WmiTextModel)
                        {   
                            WmiTextModel childTextModel = (WmiTextModel) child.getChild( 0 );
                            String text = childTextModel.getAllText().trim();
                            if ( text.length() != 0 )
                            {
                                empty = false;
                            }
                        }
                        if ( child.getChild( 1 ) instanceof WmiTextModel)
                        {
                            WmiTextModel childTextModel = (WmiTextModel) child.getChild( 1 );
                            String text = childTextModel.getAllText().trim();
                            if ( text.length() != 0 )
                            {
                                empty = false;
                            }
                        }                        
                        hasSuperscript = !empty;
                        break;
                    }
                }
                // an editable row starts with an input placeholder (an empty identifier): its bracket follows that
                if (hasSuperscript && !(BracketMatcher.isCandidateBracket(mdl.getChild(WmiModelUtil.isEmptyIdentifierModel(mdl.getChild(0)) ? 1 : 0))
                        && BracketMatcher.isCandidateBracket(mdl.getChild(numChildren - 1))))
                {
                    // wrap the inline math model in an mfenced and use it as the
                    // new base
                    try
                    {
                        WmiModel[] replacementChildren = new WmiModel[1];
                        replacementChildren[0] = newChildren[0];
                        // The fence takes its font context from the base when the base has font
                        // attributes; otherwise it starts from a fresh math attribute set.
                        WmiMathContext context = null;
                        if ( replacementChildren[0].getAttributesForRead() instanceof WmiFontAttributeSet)
                        {
                            context = new WmiMathContext( ( WmiFontAttributeSet ) replacementChildren[0].getAttributesForRead() );
                        }
                        else
                        {
                            context = new WmiMathContext(new WmiMathAttributeSet());
                        }
                        
                        // The fenced model replaces entry 0 of the caller's array itself, so the
                        // caller sees the wrapped base in that array after this call.
                        newChildren[0] = new WmiMathFencedModel(
                                   this.getDocument(), 
                                   replacementChildren, 
                                   context);
                    }
                    catch ( WmiInvalidModelInitializationException imie )
                    {
                        // If the fence cannot be built, the error is logged and the unwrapped base
                        // goes on to the superclass unchanged.
                        WmiErrorLog.log( imie );
                    }
                }
            }
            catch ( WmiNoReadAccessException e )
            {
                // If a child cannot be read, the check is abandoned and the children are installed
                // without brackets.
                WmiErrorLog.log( e );
            }
        }
        // Every call reaches the superclass, wrapped or not, so the replacement itself always goes
        // through the inherited path.
        super.replaceChildren( newChildren, index, count );
    }
}
