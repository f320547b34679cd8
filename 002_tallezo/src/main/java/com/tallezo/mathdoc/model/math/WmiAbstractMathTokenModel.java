package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.WmiValidForTypeMK;
import com.tallezo.util.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class capturing some of the functionality required of simple math tokens.
 * This functionality includes storage and management of token string data, and
 * inheritance of math attributes.
 *
 */
public abstract class WmiAbstractMathTokenModel extends WmiTextModel implements WmiMathTokenModel, WmiFontAttributeSource, WmiValidForTypeMK {

    // model data
    private StringList strings = new StringList();

    // match editor data
    public int alignmarkIndex = -1;
    public int alignmarkEdge = 0;

    // state flags for attribute values
    public long modified = 0;

    // matches a single entity such as &alpha;
    private static final Pattern SPLIT = Pattern.compile("&[^&]*?;");

    // matches a prefix followed by a digit
    private static final Pattern GREEK_BEGIN = Pattern.compile("(.*?)\\d.*");

    public static final int UNSET = 0;

    // flag applied to attribute attribute changes that instigate
    // table lookups for display size, spacing, etc.
    public static final int MATH_COLOR_FLAG              = (1 << 0);
    public static final int MATH_BACKGROUND_FLAG         = (1 << 1);
    public static final int MATH_SIZE_FLAG               = (1 << 2);
    public static final int MATH_VARIANT_FLAG            = (1 << 3);
    public static final int FONT_FAMILY_FLAG             = (1 << 4);
    public static final int FORM_FLAG                    = (1 << 5);
    public static final int FENCE_FLAG                   = (1 << 6);
    public static final int SEPARATOR_FLAG               = (1 << 7);
    public static final int LSPACE_FLAG                  = (1 << 8);
    public static final int RSPACE_FLAG                  = (1 << 9);
    public static final int STRETCHY_FLAG                = (1 << 10);
    public static final int SYMMETRIC_FLAG               = (1 << 11);
    public static final int MAXSIZE_FLAG                 = (1 << 12);
    public static final int MINSIZE_FLAG                 = (1 << 13);
    public static final int LARGEOP_FLAG                 = (1 << 14);
    public static final int MOVABLELIMITS_FLAG           = (1 << 15);
    public static final int ACCENT_FLAG                  = (1 << 16);
    public static final int HEIGHT_FLAG                  = (1 << 17);
    public static final int WIDTH_FLAG                   = (1 << 18);
    public static final int DEPTH_FLAG                   = (1 << 19);
    public static final int LINEBREAK_FLAG               = (1 << 20);
    public static final int LEFT_QUOTE_FLAG              = (1 << 21);
    public static final int RIGHT_QUOTE_FLAG             = (1 << 22);
    public static final int ALT_FLAG                     = (1 << 23);
    public static final int INDEX_FLAG                   = (1 << 24);

    // glyph positions and glyph models added to this token
    private ArrayList glyphIndices = new ArrayList();
    private ArrayList glyphs = new ArrayList();

    protected WmiAbstractMathTokenModel(WmiMathDocumentModel doc) {
        this(doc, null);
    }


    /**
     * Creates a new token, initializing its string buffer from an attribute
     * set.
     *
     * @param doc the document to which the token belongs
     * @param contents the initial value of the token's string model
     */
    protected WmiAbstractMathTokenModel(WmiMathDocumentModel doc, String contents) {
        // The superclass gets no text here; the content lives only in the string list set up by
        // configureStrings.
        super(doc, null, new WmiMathAttributeSet());
        configureStrings(contents, new WmiMathContext(new WmiMathAttributeSet()));
    }


    /**
     * Creates a new token, initializing its string buffer from an attribute
     * set.
     *
     * @param doc the document to which the token belongs
     * @param attrs the token's attribute set
     */
    protected WmiAbstractMathTokenModel(WmiMathDocumentModel doc, String contents, WmiAttributeSet attrs) {
        super(doc, null, (WmiFontAttributeSet)attrs);
        configureStrings(contents, new WmiMathContext((WmiFontAttributeSet)attrs));
    }


    /**
     * Creates a new token, initializing it to a given attribute set, and
     * setting its value by interpreting a raw string.
     *
     * @param doc the document to which the token belongs
     * @param contents the string value of the token
     * @param attrs the token's attribute set
     * @param context the context for interpreting the string
     */
    protected WmiAbstractMathTokenModel(WmiMathDocumentModel doc, String contents, WmiAttributeSet attrs, WmiMathContext context) {
        super(doc, null, (WmiFontAttributeSet)attrs);
        configureStrings(contents, context);
    }


    /**
     * Creates a new token, initializing it from a string, and using a given
     * context to determine its attributes.
     *
     * @param doc the document to which the token belongs
     * @param contents the string value of the token
     * @param context the context containing the appropriate attributes
     */
    protected WmiAbstractMathTokenModel(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        // The superclass receives the raw contents and the context style, while the string list is
        // still built from the contents.
        super(doc, contents, context.getStyle());
        configureStrings(contents, context);
    }


    /**
     * Sets the flag denoting whether or not a specific attribute value is null
     *
     * @param flag
     */
    public void setModifiedFlag(int flag) {
        // Flags are only ever added here. Clearing one requires setModified with the whole field.
        this.modified = this.modified | flag;
    }


    /**
     * Sets the complement of a null attribute flag bit field
     *
     * @param modified
     */
    public void setModified(long modified) {
        this.modified = modified;
    }


    /**
     * Returns the flag bit field for denoting which attributes are null
     *
     * @return
     */
    public long getModified() {
        return modified;
    }


    /**
     * Queries whether or not a specific attribute is specified
     *
     * @param flag
     * @return
     */
    public boolean isModified(int flag) {
        // The flag argument is an int, so only the low 32 bits of modified can be queried. The 25
        // flags defined fit in bits 0 to 24.
        if ((this.modified & flag) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Records a glyph at the current end of the token's contents.
     */
    public void addGlyph(WmiMathGlyphModel glyph) throws WmiNoReadAccessException {
        // The position recorded is the current display length, so glyph i in glyphs pairs with
        // entry i in glyphIndices. This needs a read lock, and it reads the pending list while
        // pending is in use.
        glyphIndices.add(new Integer(getContents().length()));
        glyphs.add(glyph);
    }


    public int getGlyphCount() {
        return glyphs.size();
    }


    public ArrayList getGlyphIndices() {
        // The live list is returned, so changes by callers alter the model's glyph positions.
        return glyphIndices;
    }


    public WmiMathGlyphModel getGlyph(int index) {
        return ((WmiMathGlyphModel)glyphs.get(index));
    }


    /**
     * Used to populate the internal string buffer, based on the type of the
     * string passed in.  This handles the cases for plain strings, glyph
     * characters and special symbols.
     *
     * @param context The parsing context used to interpret the symbolic form
     * of the token's string.
     */
    protected void configureStrings(String contents, WmiMathContext context) {
        // Null contents give a list with one empty text entry. This is also what the doc-only
        // constructor produces.
        if (contents == null) {
            this.strings = new StringList("", context);
            return;
        }
        if (context.isSyntaxMappingEnabled()) {
            if (!context.useProcRules() || isAllowedInProc(contents)) {
                // we may have an entity and normal text to split up
                if (contents.indexOf('&') > -1 && contents.indexOf(';') > -1) {
                    // For string tokens, content wrapped in <math ...</math> is kept as one entry
                    // instead of being split at its entities.
                    if (this instanceof WmiMathStringModel && (contents.startsWith("<math") && contents.endsWith("</math>"))) {   // XML representation of a string
                        strings = new StringList(contents, context);
                    } else {
                        String tester = contents;
                        // These two entities get dedicated lists with no entries. InvisibleTimes
                        // shows as one space and ApplyFunction shows as nothing, while both keep
                        // their entity as the semantic string.
                        if (tester.equals("&InvisibleTimes;")) {
                            strings = new InvisibleTimesStringList();
                        } else if (tester.equals("&ApplyFunction;")) {
                            strings = new ApplyFunctionStringList();
                        } else {
                            strings = createStringListSplitIfNecessary(tester, context);
                        }
                    }
                } else if (enableMapleSyntaxMapping()) {
                    // check for cases like eps1, epsilon23 here and mark the prefix characters
                    Matcher m = null;
                    if (contents.length() > 1 && Character.isLetter(contents.charAt(0))) {
                        // GREEK_BEGIN must match the whole string, so only strings with a digit
                        // reach the split, and group 1 is the shortest prefix before the first
                        // digit. Example: "abc12" gives the prefix "abc" and the remainder "12".
                        m = GREEK_BEGIN.matcher(contents);
                    }
                    if (m != null && m.matches()) {
                        // we found a string that begins w a language identifier followed by a numeric
                        String start = m.group(1);
                        String mappedStart = WmiIdentifierModel.mapString(start, context, false);
                        // The prefix is split off only when mapping changes it. Otherwise the
                        // whole string stays as one entry.
                        if (!mappedStart.equals(start)) {
                            // the prefix maps to something else, so split it from the rest
                            LinkedList children = new LinkedList();
                            children.add(mappedStart);
                            children.add(contents.substring(m.end(1)));
                            String[] s = (String[])children.toArray(new String[1]);
                            strings = new StringList(s, context);
                        } else {
                            strings = new StringList(contents, context);
                        }
                    } else {
                        // Strings with no digit, or starting with a non-letter, are created with
                        // split on, so plain text mapping may apply.
                        strings = new StringList(contents, context, true);
                    }
                } else {
                    strings = new StringList(contents, context);
                }
            } else {
                // Under procedure rules, non-entity strings skip mapping and are only split where
                // they mix entities with text.
                strings = createStringListSplitIfNecessary(contents, context);
            }
        } else {
            strings = createStringListSplitIfNecessary(contents, context);
        }
    }


    /**
     * Returns the StringList corresponding to the given string, splitting it into
     * entity and text parts if necessary.
     *
     * @param s
     * @return
     */
    protected StringList createStringListSplitIfNecessary(String s, WmiMathContext context) {
    	StringList list;
    	if (WmiAbstractMathTokenModel.stringRequiresSplit(s) ) {
    		String[] array = WmiAbstractMathTokenModel.splitStrings(s);
    		list = new StringList(array, context);
    	} else {
    		list = new StringList(s, context);
    	}
		return list;
	}


	/**
     * Checks whether a string mixes entities with other content and so needs
     * to be split.
     *
     * @return    true if the string contains an entity that is not the whole string
     */
    protected static boolean stringRequiresSplit(String target) {
        // check for semantics and content
        int indexOfSemicolon = target.indexOf(';');
        // A string is left whole when it has no '&', no ';', or is one entity: the only '&' is at
        // index 0 and the first ';' is the last character. So "&alpha;" is not split, "&alpha;2"
        // is, and "&alpha;&beta;" is too, because its last '&' is at 7.
        if ((target.lastIndexOf('&') == 0 && indexOfSemicolon == target.length() - 1) ||
            target.indexOf('&') < 0 || indexOfSemicolon < 0)
        {
        	return false;
        }
        return true;
	}


	protected static String[] splitStrings(String target) {
        String[] s = null;

        // check for semantics and content
        if (WmiAbstractMathTokenModel.stringRequiresSplit(target)) {
            LinkedList children = new LinkedList();
            // we have both semantic and user content -- unbundle and add
            Matcher m = SPLIT.matcher(target);
            // The matcher is rebuilt on the remainder after each match. Text before each entity is
            // added even when empty, and the final remainder is always added. Example: "x&alpha;y"
            // gives ["x", "&alpha;", "y"], and "&alpha;&beta;" gives ["", "&alpha;", "", "&beta;",
            // ""]. Because SPLIT excludes '&' inside a match, "&a&b;" gives ["&a", "&b;", ""].
            while (m.find()) {
                children.add(target.substring(0, m.start()));
                children.add(target.substring(m.start(), m.end()));
                target = target.substring(m.end());
                m = SPLIT.matcher(target);
            }
            children.add(target);
            s = (String[])children.toArray(new String[1]);
        } else {
            s = new String[]{target};
        }
        return s;
    }


    /**
     * Collection of attributes to use as inheritable attributes
     */
    private static String[] ATTRIBUTE_LIST = {
            "mathcolor",
            "mathbackground",
            "mathsize",
            "mathvariant",
            "fontfamily",
            "form",
            "fence",
            "separator",
            "lspace",
            "rspace",
            "stretchy",
            "symmetric",
            "maxsize",
            "minsize",
            "largeop",
            "movablelimits",
            "accent",
            "height",
            "width",
            "depth",
            "linebreak",
            "lquote",
            "rquote",
            "alt",
            "index",
        };



    /**
     * Sets the attributes.  This handles the case where the foreground and background
     * colors are the same.  In this case, the background is overriden so that the attributes are
     * sensical.
     *
     * @param set    The collection of attributes to apply to the model
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {
        setAttributes(set, false, null);
    }


    /**
     * Handles the attribute setting action for this model.  When inheriting, explicitly
     * modified attributes are kept and the others may be taken from the style attributes.
     */
    public void setAttributes(WmiAttributeSet set, boolean inherit, HashMap styleAttrs) throws WmiNoWriteAccessException {
        // we need to reorient this model so that its coloring is unique from the parent
        if (set instanceof WmiFontAttributeSet) {
            WmiFontAttributeSet fontAttribs = (WmiFontAttributeSet)set;
            // Only the RGB bits are compared, so colors differing only in the top byte count as
            // equal.
            int foreground = fontAttribs.getForeground() & 0xFFFFFF;
            int background = fontAttribs.getBackground() & 0xFFFFFF;
            if (foreground == background) {
                // default to transparent style for background
                boolean opaque = fontAttribs.isOpaque();
                if (opaque) {
                    try {
                        // When the colors match on an opaque set, the incoming set is replaced by
                        // this model's current attributes with style bit 32 cleared. The other
                        // values from the incoming set are not applied.
                        fontAttribs = (WmiFontAttributeSet)getAttributes();
                        fontAttribs.setStyle(WmiFontAttributeSet.OPAQUE_STYLE, false);
                        set = fontAttribs;
                    } catch (WmiNoReadAccessException e) {
                    	WmiErrorLog.log(e);
                    }
                }

            }
        }

        if (inherit) {
            for (int i = 0; i < ATTRIBUTE_LIST.length; i++) {
                // Bit i of modified belongs to ATTRIBUTE_LIST[i], so the list order must match the
                // *_FLAG constants. For example "lspace" is entry 8, and LSPACE_FLAG is 1 << 8 =
                // 256. Reordering either one makes explicitly set values get overwritten by style
                // values.
                int index = 1 << i;
                String attributeName = ATTRIBUTE_LIST[i];
                // A mathvariant names both bold and italic, so the set's bits (an enclosing style's
                // bold, an identifier's italic) go before the token's own or the style's is added.
                if (index == MATH_VARIANT_FLAG && (isModified(index) || styleAttrs != null && styleAttrs.get(attributeName) != null)) {
                    ((WmiFontAttributeSet)set).setStyle(WmiFontAttributeSet.BOLD_STYLE | WmiFontAttributeSet.ITALIC_STYLE, false);
                }
                if (isModified(index)) {
                    // this one has been explicitly set, so keep it
                    set.addAttribute(attributeName, attributes.getAttribute(attributeName));
                } else  if (set instanceof WmiAbstractArrayAttributeSet && ((WmiAbstractArrayAttributeSet)set).locateKey(attributeName) != null) {
                    // attribute set is an array-based attribute sets
                    if (styleAttrs != null && styleAttrs.get(attributeName) != null) {
                        // Attributes that are not explicitly set take the style value only when
                        // the set is array-based, already has the key, and the style map has a
                        // non-null value. Otherwise the incoming value stays.
                        set.addAttribute(attributeName, styleAttrs.get(attributeName));
                    }
                }
            }
            super.setAttributes(set);
        } else {
            super.setAttributes(set);
        }
    }


    /**
     * Creates an attribute set that is suitable for use with this model type.
     *
     * @return the compatible attribute set
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }


    /**
     * Returns whether strings in this token are mapped to Maple symbols.
     *
     * @return
     */
    protected boolean enableMapleSyntaxMapping() {
        return true;
    }


    /**
     * Returns whether text entries that require them get quotes added around
     * them when procedure rules are in use.
     *
     * @return
     */
    protected boolean checkForQuotes() {
        return true;
    }


    /**
     * Denotes whether or not this model is composite.
     *
     * @return    False -- math tokens are not composite
     */
    public boolean isComposite() {
        return false;
    }


    /**
     * Checks to see whether or not a string is an entity, which is allowed
     * under procedure rules.
     *
     * @return
     */
    public static boolean isAllowedInProc(String entity) {
        // Only the first and last characters are checked, so "&a b;" also passes. Null gives
        // false.
        if (entity != null && ((entity.startsWith("&")) && entity.endsWith(";"))) {
            return true;
        }
        return false;
    }


    /**
     * Returns the string contents of the model.
     *
     * @return
     */
    public String getTokenContents() throws WmiNoReadAccessException {
        return getText();
    }


    /**
     * Returns the semantic string of the token's StringList.
     */
    public String getSemanticLabel() {
        return strings.toSemanticString();
    }


    /**
     * Replaces the content text with new text.  This 'really' means we need to reconstruct
     * a StringListEntry for an object since the semantic value may be a bit different than
     * its content value.
     *
     * @param text The text to insert into the model
     * @param offset The offset within the model to perform the insert
     * @param span The number of characters to delete.
     * @throws WmiModelIndexOutOfBoundsException on an invalid index
     * @throws WmiNoWriteAccessException thrown if done without proper locks
     */
    public void doReplaceText(String text, int offset, int span) throws WmiModelIndexOutOfBoundsException, WmiNoWriteAccessException {
        verifyWriteLock();
        createPendingModel();
        if (pending instanceof WmiAbstractMathTokenModel) {
            WmiAbstractMathTokenModel amtpending = (WmiAbstractMathTokenModel)pending;
            // The pending model starts out sharing the committed list, and the undo edit holds
            // that list as its old state. Editing it in place would change the committed text
            // before update, so a separate list is rebuilt from the semantic string. Splitting and
            // entity conversion are only turned on when the semantic and display forms differ, so
            // entities come back as entity entries.
            if (amtpending.strings == strings || amtpending.strings == null) {
                String sourceString = strings.toSemanticString();
                boolean parse = !sourceString.equals(strings.toString());
                amtpending.strings = new StringList(sourceString, parse, parse);
            }
            amtpending.strings.replaceText(text, offset, span);
        }
    }


    /**
     * Gets the display contents of the model, whether they be a pending state or the actual model data.
     *
     * @return  The contents of this model
     */
    protected String getContents() throws WmiNoReadAccessException {
        String data = null;
        verifyReadLock();
        if (usePending() && pending instanceof WmiAbstractMathTokenModel) {
            data =  ((WmiAbstractMathTokenModel)pending).strings.toString();
        } else {
            data =  strings.toString();
        }
        return data;
    }


    /**
     * Perform the final update to the model within the undo context specified by the caller.
     *
     * @param undoName The name for the undoable action.  If
     * <code>undoName</code> is <code>null</code>, the update is performed
     * silently, with no undoable edit registered.
     * @throws WmiNoUpdateAccessException thrown if done without proper locks
     */
    public void update(String undoName) throws WmiNoUpdateAccessException {
        verifyUpdateLock();

        WmiTokenModelEdit edit = null;
        if (undoName != null) {
            edit = createMathTextEdit();
            // The pre-update list must be captured before updateValuesFromPending swaps in the
            // pending list, and the post-update list after it. The undo manager only receives the
            // edit when a name is given.
            edit.setPreupdateProperties(parent, attributes, strings);
        }

        if (pending != null) {
            updateValuesFromPending();
        }

        if (edit != null) {
            edit.setPostupdateProperties(parent, attributes, strings);
            WmiUndoManager undoManager = getDocument().getUndoManager();
            undoManager.addEdit(edit);
        }

        // Pending is cleared whether or not there was a pending model, so later reads fall back to
        // the committed list.
        pending = null;
    }


    /**
     * Returns the undoable edit to be used for a token.
     *
     * @return An undoable edit that is an instance of WmiTokenModelEdit
     */
    protected WmiTokenModelEdit createMathTextEdit() {
        return new WmiTokenModelEdit(this);
    }


    /**
     * Updates the values in the current model, based on the pending model.
     *
     * @throws WmiNoUpdateAccessException thrown if done without proper locks
     */
    protected void updateValuesFromPending() throws WmiNoUpdateAccessException {
        super.updateValuesFromPending();
        // The pending list object itself is taken over, not copied, so it becomes the committed
        // list and the redo state of the edit.
        strings = ((WmiAbstractMathTokenModel)pending).strings;
    }


    /**
     * Returns the semantics attached to this token.
     *
     * @return    Always null for this implementation
     */
    public WmiMathSemantics getSemantics() {
        return null;
    }


    /**
     * Sets the semantics of this node; this implementation ignores them.
     */
    public void setSemantics(WmiMathSemantics semantics) {
    }


    public Dag toDag() throws WmiNoReadAccessException {
        return null;
    }


    public boolean forceSave(Object key, Object value) {
        return false;
    }


    public Dag getTypeMk() {
        return null;
    }


    public boolean suppliesOwnTypeMK() {
        return false;
    }


    public String getNamedFontStyle() throws WmiNoReadAccessException {
        String name = null;
        WmiAttributeSet attrs = getAttributesForRead();
        if (attrs != null) {
            // Returns null when there are no attributes or no "font_style_name" value.
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return name;
    }


    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // grab a new set of font attributes associated w/the new style
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, getDocument());

        // if we have any existing bold/italic settings, keep 'em
        WmiAttributeSet set = getAttributesForRead();
        if (set instanceof WmiFontAttributeSet) {
            // bold and italic bits
            int styleMask = 3;
            // Only the low two extended-style bits survive from the current set. Example: current
            // style 1 with a new style 14 gives (14 & ~3) | 1 = 13.
            int style = ((WmiFontAttributeSet)set).getExtendedStyle() & styleMask;
            int defStyle = defSet.getExtendedStyle();
            defStyle &= ~styleMask;
            defStyle |= style;
            defSet.setExtendedStyle(defStyle);
        }

        // set the updated attributes
        addAttributes(defSet);
    }


    public void replaceText(String text, int offset, int span) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try {
            WmiAttributeSet set = getAttributes();

            // we do this on auto prototype
            if (set instanceof WmiFontAttributeSet)
            {
                // remember the style attributes for later restoring.
                WmiFontAttributeSet fontAttrs = (WmiFontAttributeSet)set;
                int style = fontAttrs.getExtendedStyle();

                // now get the style that this math token protypes as, prior to the edit
                int prototype = getPrototype(this, style);
                // The bits where the current style differs from what the token prototypes as are
                // treated as explicit choices. Both prototype calls use the pre-edit style so that
                // only the text change can alter the result. Example: style 3 with prototype 2
                // gives significant bit 1. If the edit turns the prototype into 0, the new style
                // is (0 & ~1) | (3 & 1) = 1.
                int significantBits = prototype ^ style;

                // now insert the character(s) in the edit
                doReplaceText(text, offset, span);

                // now reexamine the style of the object just edited, so we can find out
                // whether it changed the default style of the object
                int postPrototype = getPrototype(this, style);
                if (postPrototype != prototype)
                {
                    // the character just edited changed the default prototype.
                    // so, reset the font style of the object to what it was before
                    // (or perhaps something in between, if the original selection style
                    // had mixed bits in it)
                    if (significantBits != 0)
                    {
                        postPrototype &= ~significantBits;
                        postPrototype |= (style & significantBits);
                    }
                    fontAttrs.setExtendedStyle(postPrototype);
                }
                // The attributes are written back even when the prototype did not change. A
                // read-access failure is only logged. If it comes from getAttributes, no text is
                // replaced.
                setAttributes(fontAttrs);

            } else {
                // simply insert the text
                doReplaceText(text, offset, span);
            }
        } catch (WmiNoReadAccessException e) {
	    	WmiErrorLog.log(e);
        }
    }


    /**
     * Given a model that is either a math token or a composite model containing a math token,
     * this method determines the style prototype to which the token corresponds, in terms of
     * italic and bold.  This prototype is modified according to the style bits given by the
     * "applying" style bits.
     *
     * @param model
     * @param style
     * @return
     * @throws WmiNoReadAccessException
     */
    public static int getPrototype(WmiModel model, int style) throws WmiNoReadAccessException {
        // see what style it is prototyping as, prior to the edit
        WmiModelTag tag = model.getTag();
        // Unmatched composite models return the given style unchanged. Identifiers, operators,
        // numerics, strings and text are cast to WmiTextModel, so those tags must belong to text
        // models.
        int prototype = style;
        if (tag == WmiModelTag.MATH_IDENTIFIER) {
            String contents = ((WmiTextModel)model).getAllText();
            int type = WmiIdentifierModel.getAppropriateAttributeCode(contents, MathTokenizer.isMathSymbol(contents));
            if (type == 0) {
                // Arithmetic only: identifier type 0 clears bits 0x25 and sets 0x2, so 0x07
                // becomes 0x02. Other identifier types clear 0x27, so 0x07 becomes 0.
                prototype = (style & ~0x25);
                prototype |= 2;
            } else {
                prototype = (style & ~0x27);
            }
        } else if (tag == WmiModelTag.MATH_OPERATOR) {
            String contents = ((WmiTextModel)model).getAllText();
            int type = WmiMathOperatorModel.getType(contents);
            switch (type) {
            case 3:
            case 5:
                prototype = (style & ~0x27);
                break;
            case 4:
                // Operator type 4 sets bit 0x1 and clears 0x26, so 0x06 becomes 0x01. Types 3 and
                // 5 clear 0x27, and all other types keep the style.
                prototype = (style | 1);
                prototype &= ~0x26;
                break;
            default:
                break;
            }
        } else if (tag == WmiModelTag.MATH_NUMERIC || tag == WmiModelTag.MATH_STRING || tag == WmiModelTag.MATH_TEXT) {
            // set the change from italic to roman
            prototype = (style & ~0x27);
        } else if (!(model instanceof WmiCompositeModel)) {
            // not some kind of math token, see if the style of the text in the
            // doc is a named style
            WmiMathDocumentModel docModel = model.getDocument();
            WmiAttributeSet set = model.getAttributesForRead();
            Object styleName = set.getAttribute(WmiFontAttributeSet.STYLE_KEY);
            if (styleName != null) {
                // there is a named font style on this math token; set extended style accordingly
                WmiStyleAttributeSet styleSet = docModel.getStyle(0, styleName.toString());
                if (styleSet instanceof WmiFontAttributeSet) {
                    // A named style replaces the incoming style outright rather than being merged
                    // with it. The style is kept when there is no name or the lookup does not give
                    // a font set.
                    prototype = ((WmiFontAttributeSet)styleSet).getExtendedStyle();
                }
            }
        }

        return prototype;
    }


    /**
     * Classes used to model edits performed on a string
     */
    protected static class WmiTokenModelEdit extends WmiTextModelEdit {

        /**
         * The string list to be applied if applying edit
         */
        protected StringList editStrings;

        /**
         * The string list to be applied if undoing edit
         */
        protected StringList oldStrings;

            protected WmiTokenModelEdit(WmiAbstractMathTokenModel model) {
                super(model);
            }

            /**
             * The string list is restored before the superclass undo. The edit passes null strings
             * to the superclass, so this field is the only place the list state is kept.
             */
            public void undo() throws WmiNoUpdateAccessException {
                ((WmiAbstractMathTokenModel)model).strings = oldStrings;
                super.undo();
            }

            public void redo() throws WmiNoUpdateAccessException {
                ((WmiAbstractMathTokenModel)model).strings = editStrings;
                super.redo();
            }

            protected void setPreupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, StringList strings) {
                super.setPreupdateProperties(parent, attributes, null);
                oldStrings = strings;
            }

            protected void setPostupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, StringList strings) {
                super.setPostupdateProperties(parent, attributes, null);
                editStrings = strings;
            }

    }


    /**
     * Class that represents a math string, as an actual string.
     */
    protected class StringList implements Cloneable {

        private StringListEntry root;
        private String cachedDisplayString;

        /**
         * Creates an empty list.
         */
        public StringList() {}

        /**
         * Creates a list from a string without splitting it.
         */
        public StringList(String content)
        {
            root = createEntry(content, false);
        }

        public StringList(String content, boolean parse)
        {
            root = createEntry(content, parse);
        }

        public StringList(String content, boolean parse, boolean convert)
        {
            root = createEntry(content, parse, convert);
        }

        /**
         * Creates a normal list from a string.  This constructor checks the
         * case where a Maple symbol is given as a string.
         */
        public StringList(String content, WmiMathContext context)
        {
            root = createEntry(content, context, false);
        }

        /**
         * Creates an expanded list from an array of child entities.
         */
        public StringList(String[] args, WmiMathContext context) {
            root = createEntry(args, context);
        }

        public StringList(String content, WmiMathContext context, boolean parse) {
            root = createEntry(content, context, parse);
        }

        public StringList(String content, WmiMathContext context, boolean parse, boolean convert) {
            root = createEntry(content, context, parse, convert);
        }

        public StringListEntry createEntry(String text, boolean parse) {
            return createEntry(text, new WmiMathContext((WmiFontAttributeSet)attributes), parse, true);
        }

        public StringListEntry createEntry(String text, boolean parse, boolean convert) {
            return createEntry(text, new WmiMathContext((WmiFontAttributeSet)attributes), parse, convert);
        }

        public StringListEntry createEntry(String content, WmiMathContext context, boolean split) {
            return createEntry(content, context, split, true);
        }

        public boolean requiresQuotes(String contents) {
            boolean quote = false;
            // The exact string " $" is never quoted.
            if (" $".equals(contents)) {
                return quote;
            }
            int length = contents.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    if (StringTools.isWordDelimiter(contents.charAt(i))) {
                        quote = true;
                        break;
                    }
                }
            }
            if (quote) {
                quote = false;
                // check the whitespace cases here
                for (int i  = 0; i < length; i++) {
                    // A delimiter alone does not cause quoting. At least one character above space
                    // is also needed, so strings made only of whitespace or control characters are
                    // never quoted.
                    if (contents.charAt(i) > ' ') {
                        quote = true;
                        break;
                    }
                }
            }
            // Text already enclosed in back quotes is not quoted again.
            if (contents.length() > 0 && (contents.charAt(0) == '`' && contents.charAt(contents.length() - 1) == '`')) {
                // already quoted, so don't muck with them
                quote = false;
            }
            return quote;
        }

        /**
         * Creates a Wmi model of a text string, which may or may not be interpreted
         * as a symbol, and returns the model.
         *
         * @param content    The data to build a string model from
         * @return    A new string model containing the data
         */
        public StringListEntry createEntry(String content, WmiMathContext context, boolean split, boolean convert) {
            StringListEntry returned = null;
            String testStr = content;
            // Under procedure rules only "&...;" strings go on to splitting and mapping.
            // Everything else stays as written and may be back-quoted below.
            if (context.useProcRules() && !isAllowedInProc(testStr)) {
                // under procedure rules only entities are mapped; keep the content as text
                testStr = content;
            } else {
                if (content != null) {
                    if (split && content.indexOf("&") > -1 && content.indexOf(";") > -1) {
                        // mixed content is presented here -- derived entities and string content -- need to unbundle
                        String[] s = splitStrings(content);
                        return createEntry(s, context);
                    }
                    if (convert && (content.startsWith("&") && content.endsWith(";"))) {
                        // attach as an entity here cleanly
                        testStr = WmiIdentifierModel.mapString(content.substring(1, content.length() - 1), context, true);
                    } else {
                        // Plain text is mapped only when isMaple11OrLater is false or
                        // getTypesettingCount is 0.
                        if (!context.isMaple11OrLater() || context.getTypesettingCount() == 0) {
                            // lets see if there is an autorecognized entity here
                            testStr = (enableMapleSyntaxMapping() && split) ? WmiIdentifierModel.mapString(content, context, false) : content;
                            if (enableMapleSyntaxMapping() && split) {
                                // With mapping on, content takes the mapped value, so the identity
                                // test below sees them equal and the mapped text is stored as a
                                // plain text entry.
                                content = testStr; 
                            }
                        }
                    }
                }
            }

            // This is a reference test: an entity entry is made only when testStr was given a
            // different object than content. Whole "&name;" strings under convert always qualify,
            // since the mapping is applied to a substring.
            if (testStr != content) {
                // we found an entity here, so lets work w it
                returned = new EntityStringListEntry(content, context);
            } else {
                if (context.useProcRules() && checkForQuotes() && this.requiresQuotes(content)) {
                    // under procedure rules, text that needs quoting gets back quotes
                    content = '`' + content + '`';
                }
                // otherwise we are normal text
                returned = new TextStringListEntry(content);
            }
            return returned;
        }

        /**
         * Creates a new StringList entity based on a list of child strings that
         * need to be linked together.
         */
        public StringListEntry createEntry(String[] args) {
            return createEntry(args, new WmiMathContext((WmiFontAttributeSet)attributes));
        }

        public StringListEntry createEntry(String[] args, WmiMathContext context) {

            StringListEntry first = null;
            StringListEntry current = null;
            StringListEntry newEntry;

            // Each piece is created with split off, so pieces are not split again. Convert stays
            // on, so a piece that is a whole "&name;" becomes an entity entry. An empty array
            // returns null, which leaves the list empty.
            for (int i = 0; i < args.length; i++) {
                newEntry = createEntry(args[i], context, false);
                if (current != null) {
                    current.setNext(newEntry);
                }
                newEntry.setPrevious(current);
                current = newEntry;
                if (i == 0) {
                    first = current;
                }
            }
            return first;
        }

        /**
         * Replaces an existing section of text with a new section of text.
         *
         * @param text String to insert.  If this is <code>null</code>, a
         * delete is performed.
         * @param offset The array index in the StringList of the text to be
         * replaced
         * @param span The number of characters to delete.  If this number is
         * shorter than <code>text</code>, the operation is logically an insert.
         */
        public void replaceText(String text, int offset, int span) {

            // perventively filter the case where we are thrashing w the same data
            if (!(text == null || cachedDisplayString == null)) {
                // Replacing the whole string with identical text is a no-op. This check works only
                // once toString has filled the cache.
                if (span == cachedDisplayString.length() && offset == 0) {
                    // span covers entire string
                    if (text.equals(cachedDisplayString)) {
                        return;
                    }
                }
            }

            // locate the starting object
            StringListEntry targetNode = null;
            StringListEntry[] targetNodes = new StringListEntry[1];
            int offsetInTarget = locateOffset(targetNodes, offset, span);
            targetNode = targetNodes[0];
            // A null target with offset 0 means either the list is empty or the span ends beyond
            // the text. An empty list gets a fresh empty text entry so the insert has something to
            // join into.
            if (root == null && targetNode == null && offsetInTarget == 0) {
                // we are inserting into an empty model
                targetNode = root = new TextStringListEntry("");
            } else if (targetNode == null && offsetInTarget == 0) {
                targetNode = root;
            }

            // now delete whatever is in this span
            if (span > 0) {
                deleteSpan(targetNode, offsetInTarget, span);
            }

            // now handle the insertion
            if (text != null) {
                insertText(targetNode, text, offsetInTarget);
            }

            // The delete may have unlinked every entry and left root null. The target node is
            // still held here and may have received the inserted text, so it becomes the new root
            // only if it is non-empty.
            if (root == null) {
                if (targetNode != null) {
                    if (targetNode.toString().length() > 0) {
                        root = targetNode;
                        targetNode.setPrevious(null);
                    }
                }
            }
            // Every edit goes through here, so clearing the cache keeps toString in step with the
            // entries.
            cachedDisplayString = null;
        }

        /**
         * Given an offset within the string being edited, this finds the linked
         * list member containing the offset.
         */
        private int locateOffset(StringListEntry[] targetNodes, int offset, int span) {
            // The entry returned is the one where offset + span ends, not where offset starts. The
            // offset returned is relative to that entry's start, so it goes negative when the span
            // begins in an earlier entry. Example: with entries "ab", an entity shown as one
            // character, and "cd", offset 3 and span 1 reach 4 only at "cd" (2, 3, then 5), giving
            // that entry and 3 - 5 + 2 = 0. If offset + span is past the total length, the entry
            // is null and the offset comes back unchanged.
            int offsetIntoStart = offset;
            int accumoffs = 0;
            StringListEntry targetNode;

            // search for target span by traversing the linked list
            for (targetNode = root; targetNode != null; targetNode = targetNode.getNext()) {
                accumoffs += targetNode.getLength();
                if (accumoffs >= offset + span) {
                    offsetIntoStart = offsetIntoStart - accumoffs + targetNode.getLength();
                    break;
                }
            }
            targetNodes[0] = targetNode;
            return offsetIntoStart;
        }

        /**
         * Deletes the specified portion of the text being edited.
         */
        private void deleteSpan(StringListEntry targetNode, int offsetIntoStart, int span) {

            StringListEntry deleteNode = targetNode;
            if (span > 0) {
                int deleteSpan = span;
                // a negative offset means the span starts in an earlier entry: start the delete there
                while (offsetIntoStart < 0 && deleteNode.getPrevious() != null) {
                    deleteNode = deleteNode.getPrevious();
                    offsetIntoStart += deleteNode.getLength();
                }
                // Each pass subtracts what the entry reports as deleted. Entries that become empty
                // are unlinked and cleared, and root moves forward when the first entry goes. This
                // keeps the loop advancing even when an entity reports 0.
                while (deleteNode != null && deleteSpan > 0) {
                    deleteSpan -=  deleteNode.deleteSpan(offsetIntoStart, deleteSpan);
                    offsetIntoStart = 0;

                    // remove the linked list member if the string is now empty
                    if (deleteNode.getLength() == 0) {
                        StringListEntry nextNode = deleteNode.getNext();
                        StringListEntry prevNode = deleteNode.getPrevious();
                        if (nextNode != null) {
                            nextNode.setPrevious(prevNode);
                        }
                        if (prevNode != null) {
                            prevNode.setNext(nextNode);
                        } else {
                            root = nextNode;
                        }
                        deleteNode.setPrevious(null);
                        deleteNode.setNext(null);
                        deleteNode = nextNode;
                    } else {
                        deleteNode = deleteNode.getNext();
                    }
                }
            }
        }

        /**
         * Inserts a new string into the text being edited.
         */
        private void insertText(StringListEntry targetNode, String text, int offsetIntoStart) {
            StringListEntry newEntry = createEntry(text, false);
            // Entity entries are linked in as separate nodes. Plain text is merged into a text
            // target. When the target is an entity, the text goes after it as a new node.
            if (newEntry.isEntity()) {
                if (offsetIntoStart == 0) {
                    // add this entry before the node
                    insertHookUp(targetNode, newEntry, offsetIntoStart);
                } else if (offsetIntoStart == targetNode.getLength()) {
                    insertHookUp(targetNode, newEntry, offsetIntoStart);
                } else {
                    // we need to split the entry
                    splitAndInsert(targetNode, newEntry, offsetIntoStart);
                }
            } else {
                if (targetNode != null) {
                    if (targetNode.isEntity()) {
                        insertHookUp(targetNode, newEntry, targetNode.getLength());
                    } else {
                        targetNode.join(newEntry, offsetIntoStart);
                    }
                } else {
                	WmiErrorLog.log(new Exception("encountered a null target node"));
                }
            }
        }


        /**
         * Merges an existing StringList entry and a new StringList into the linked list.
         */
        private void insertHookUp(StringListEntry targetNode, StringListEntry newEntry, int offsetIntoStart) {
            if (offsetIntoStart == 0) {
                // add this entry before the node
                StringListEntry prevNode = targetNode.getPrevious();
                newEntry.setPrevious(prevNode);
                if (prevNode != null) {
                    prevNode.setNext(newEntry);
                } else {
                    // the new entry becomes the root entry in the string
                    root = newEntry;
                    // If the target is the only entry and is empty, such as the placeholder made
                    // for an empty list, it is dropped rather than left behind the new root.
                    if (targetNode.getNext() == null && targetNode.getLength() == 0) {
                        targetNode = null;
                    }
                }
                if (targetNode != null) {
                    targetNode.setPrevious(newEntry);
                }
                newEntry.setNext(targetNode);
            } else if (offsetIntoStart == targetNode.getLength()) {
                StringListEntry nextNode = targetNode.getNext();
                targetNode.setNext(newEntry);
                newEntry.setPrevious(targetNode);
                if (nextNode != null) {
                    nextNode.setPrevious(newEntry);
                }
                newEntry.setNext(nextNode);
            }
        }

        /**
         * Splits an existing StringList entry and inserts a new entry
         * between the two parts.
         */
        private void splitAndInsert(StringListEntry targetNode, StringListEntry newEntry, int splitIdx) {
            // split replaces the target with two new entries and returns the first. The new entry
            // goes between them, so the second half is always present as next.
            targetNode = targetNode.split(splitIdx);
            StringListEntry next = targetNode.getNext();
            targetNode.setNext(newEntry);
            newEntry.setPrevious(targetNode);
            next.setPrevious(newEntry);
            newEntry.setNext(next);
        }

        /**
         * Returns the display text of the string list.
         */
        public String toString() {
            StringListEntry entry = root;
            // The display string is built once and reused until replaceText clears it.
            // toSemanticString is rebuilt on every call.
            if (cachedDisplayString == null) {
                if (entry == null) {
                    cachedDisplayString = "";
                } else {
                    if (entry.getNext() != null) {
                        StringBuffer buf = new StringBuffer();
                        for (; entry != null; entry = entry.getNext()) {
                            buf.append(entry.toString());
                        }
                        cachedDisplayString = buf.toString();
                    } else {
                        cachedDisplayString = entry.toString();
                    }
                }
            }
            return cachedDisplayString;
        }

    	public String toSemanticString() {
        	StringListEntry entry = root;
        	String semanticString;

    		if (entry == null) {
    			semanticString = "";
    		} else {
    			if (entry.getNext() != null) {
    				StringBuffer buf = new StringBuffer();
    				for (; entry != null; entry = entry.getNext()) {
    					// Entities give their semantic form here, so "x" followed by "&alpha;"
    					// yields "x&alpha;", while toString shows the mapped display.
    					buf.append(entry.toSemanticString());
    				}
    				semanticString = buf.toString();
    			} else {
    				semanticString = entry.toSemanticString();
    			}
    		}
        	return semanticString;
        }


        /**
         * Lists are compared by display text only, so entity and text entries that show the same
         * characters compare equal. A String is compared to the display text.
         */
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof String) {
                equals = ((String)o).equals(this.toString());
            } else if (o instanceof StringList) {
                StringList otherList = (StringList)o;
                equals = this.toString().equals(otherList.toString());
            }
            return equals;
        }

        /**
         * Abstract class representing an entry in a StringList structure.
         */
        private abstract class StringListEntry implements Cloneable {

            private StringListEntry previous;
            private StringListEntry next;

            public void setPrevious(StringListEntry previous) {
                this.previous = previous;
            }

            public void setNext(StringListEntry next) {
                this.next = next;
            }

            public StringListEntry getNext() {
                return this.next;
            }

            public StringListEntry getPrevious() {
                return this.previous;
            }

            public abstract int getLength();

            public abstract boolean isEntity();

            public abstract String toSemanticString();

            public abstract void appendText(String appendedText);

            /**
             * Attempts to delete the specified span, starting at <code>offset</code>.
             */
            public abstract int deleteSpan(int offset, int span);

            /**
             * Splits this entry at a given location into two entries linked into
             * the model, and returns the first of them.
             */
            public abstract StringListEntry split(int targetLocation);

            /**
             * Attaches a new entity to this entity, at the given offset.
             */
            public abstract void join(StringListEntry newMember, int offset);
        }

        /**
         * Class representing a normal string.  No special interpretation is
         * performed on the strings.
         */
        private class TextStringListEntry extends StringListEntry implements Cloneable {

            // the text in the entry
            private String text;

            /**
             * Sets the display contents of the entry.
             *
             * @param text    The text to display in the model
             */
            public TextStringListEntry(String text) {
                this.text = text;
            }

            public boolean isEntity() {
                return false;
            }

            public String toString() {
                return this.text;
            }

            /**
             * Returns the text of the entry.
             */
            public String toSemanticString() {
            	return this.text;
            }

            public int getLength() {
                return text.length();
            }

            public void appendText(String appendedText) {
                if (this.text != null) {
                    String text = this.text;
                    this.text = text + appendedText;
                } else {
                    this.text = appendedText;
                }
            }

            /**
             * Deletes the span from the string list and returns the actual amount of the span that is
             * deleted, based on where <code>offset</code> lands in the String.
             */
            public int deleteSpan(int offset, int span) {

                int deleted = 0;
                // Example: "abcd" with offset 1 and span 2 becomes "ad" and returns 2. With offset
                // 2 and span 5, the span reaches the end, so it becomes "ab" and returns 2.
                if (offset + span < this.text.length()) {
                    if (offset == 0) {
                        this.text = this.text.substring(span);
                        deleted = span;
                    } else if (offset == this.text.length() - 1) {
                        this.text = this.text.substring(0, offset);
                        deleted = span;
                    } else if (offset < 0) {
                        // the span starts in the previous entry, so only part of it applies here
                        this.text = this.text.substring(span + offset);
                        deleted = span + offset;
                    } else {
                        this.text = this.text.substring(0, offset) + this.text.substring(offset + span);
                        deleted = span;
                    }
                } else {
                	// the span reaches the end of the text, so everything from the offset is removed
                    deleted = this.text.length() - offset;
                    deleted = (deleted == 0) ? 1 : deleted; // insure a change or infinite loop is possible
                    this.text = this.text.substring(0, offset);
                }
                return deleted;
            }

            /**
             * Splits this entry at a given location and inserts a new entry into the
             * model.
             */
            public StringListEntry split(int targetLocation) {
                // The neighbours and root are relinked to the two new entries; this entry is left
                // detached.
                String first = this.text.substring(0, targetLocation);
                String last = this.text.substring(targetLocation);
                StringListEntry firstNewEntry = new TextStringListEntry(first);
                StringListEntry lastNewEntry = new TextStringListEntry(last);
                StringListEntry leadNode = this.getPrevious();
                StringListEntry endNode = this.getNext();

                if (leadNode != null) {
                    leadNode.setNext(firstNewEntry);
                } else {
                    root = firstNewEntry;
                }
                firstNewEntry.setPrevious(leadNode);
                firstNewEntry.setNext(lastNewEntry);
                lastNewEntry.setPrevious(firstNewEntry);
                lastNewEntry.setNext(endNode);
                if (endNode != null) {
                    endNode.setPrevious(lastNewEntry);
                }
                return firstNewEntry;
            }


            /**
             * Inserts the text of another StringListEntry into this entry.
             *
             * @param newMember The entry whose text is inserted
             * @param offset The location within the string buffer at which
             * the text is inserted.
             */
            public void join(StringListEntry newMember, int offset) {
                // The offset must lie between 0 and the text length, or substring throws.
                StringBuffer newText = new StringBuffer(this.text.substring(0, offset));
                newText.append(newMember.toString());
                newText.append(this.text.substring(offset));
                this.text = newText.toString();
            }
        }


        /**
         * Class capturing an entity, which has a semantic form and a mapped display form.
         */
        private class EntityStringListEntry extends StringListEntry implements Cloneable {

            // the text in the entry
            private String displayEntity;
            private String semanticEntity;

            /**
             * Sets the semantic contents of the entry and derives the display contents.
             *
             * @param content The semantic text of the entry
             * @param context The context used to map the entity
             */
            public EntityStringListEntry(String content, WmiMathContext context) {
                semanticEntity = content;
                configure(context);
            }


            /**
             * Computes the display form of the semantic entity.
             */
            private void configure(WmiMathContext context) {
                // A "&name;" string maps only its inner name. Any other string gets a display form
                // only when mapping is on and changes it. Otherwise displayEntity stays null, and
                // the entry shows as "" with length 0.
                if (semanticEntity != null) {
                    // lets see if there is an autorecognized entity here
                    if (semanticEntity.startsWith("&") && semanticEntity.endsWith(";")) {
                        displayEntity = WmiIdentifierModel.mapString(semanticEntity.substring(1, semanticEntity.length() - 1), context, true);
                    } else {
                        String testStr = enableMapleSyntaxMapping() ? WmiIdentifierModel.mapString(semanticEntity, context, false) : semanticEntity;
                        if (!testStr.equals(semanticEntity)) {
                            // we found an entity here, so lets work w it
                            displayEntity = testStr;
                        }
                    }
                }
            }

            public boolean isEntity() {
                return true;
            }

            public String toString() {
            	return displayEntity == null ? "" : displayEntity;
            }

            /**
             * Returns the semantic form of the entity.
             */
            public String toSemanticString() {
            	return semanticEntity;
            }

            public int getLength() {
            	return displayEntity == null ? 0 : displayEntity.length();
            }

            public void appendText(String appendedText) {
            	// appending to an entity is not supported
            }

            /**
             * Deletes the span from the string list and returns the actual amount of the span that is
             * deleted.  This method always deletes the entire entity, regardless of the offset and
             * the span.
             */
            public int deleteSpan(int offset, int span) {

                // The whole entity is always removed and its display length returned. That is 0
                // when no display form was mapped.
                int deleted = displayEntity == null ? 0 : displayEntity.length();
                displayEntity = semanticEntity = null;
                return deleted;
            }

            /**
             * None currently provided.
             */
            public StringListEntry split(int targetLocation) {
                // we don't currently support splitting
                return null;
            }


            /**
             * Joining is not supported for entities.
             *
             * @param newMember The new adjacent element
             * @param offset The location within the entity
             */
            public void join(StringListEntry newMember, int offset) {
            	// as is the case w/splitting, we don't support this
            }
        }
    }


    protected class InvisibleTimesStringList extends StringList {

        /**
         * Creates the list.
         */
        protected InvisibleTimesStringList() {
            super();
        }

        /**
         * The entity survives as the semantic label while the display is one space.
         */
        public String toSemanticString() {
            return "&InvisibleTimes;";
        }


        public String toString() {
            return " ";
        }
    }


    protected class ApplyFunctionStringList extends StringList {

        /**
         * Creates the list.
         */
        protected ApplyFunctionStringList() {
            super();
        }

        public String toSemanticString() {
            return "&ApplyFunction;";
        }

        /**
         * The display is empty, so this token adds no length to the text.
         */
        public String toString() {
            return "";
        }
    }

}
