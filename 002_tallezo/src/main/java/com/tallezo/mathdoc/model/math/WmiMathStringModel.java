/*
 * Models a quoted string token in a math document. The underlying token text holds the unquoted
 * characters, while a cached copy with the left and right quote strings around it is what getText,
 * getLength and getSubstring report. Edits go through replaceText and deleteText, which map
 * offsets in the quoted text onto the unquoted text. They drop a quote when a deletion reaches
 * that end, restore the default quote when a double quote is typed where one is missing, and then
 * resync the pending model's quoted copy. The nested attribute set stores the two quote strings,
 * where null means the default double quote and an empty string means no quote; the builder
 * creates models from Dags, and the edit class keeps the quoted copy in step across undo and redo.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WmiMathStringModel extends WmiAbstractMathTokenModel implements WmiMathModel, WmiFontAttributeSource {

    // Default semantics applied to every newly created string model.
    private final static WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * Attribute names for the two quotes; DEFAULT_QUOTE is what the getters return when a quote
     * attribute is null.
     */
    public static final String LEFT_QUOTE = "lquote";
    public static final String RIGHT_QUOTE = "rquote";
    public static final String DEFAULT_QUOTE = "\"";

    /**
     * Consulted by toDag; starts as the shared implied semantics, and WmiStringBuilder replaces it
     * with itself.
     */
    private WmiMathSemantics semantics = null;
    /**
     * Quoted text cache: contents abc with default quotes gives "abc" of length 5. It stays null
     * until syncQuotedContent runs on a string attribute set.
     */
    private String contentWithQuotes = null;

    /**
     * Builds a string attribute set from the context's style, then merges
     * context.createAttributes(6) over it so the latter wins on shared keys. It installs the set
     * and computes the quoted cache; read or write failures are logged, and construction still
     * finishes by setting the implied semantics.
     */
    public WmiMathStringModel(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        super(doc, contents, context);
        WmiMathStringAttributeSet defSet = new WmiMathStringAttributeSet();
        try{
        	// set the font to the default for math
        	WmiAttributeSet set = context.createAttributes(6);
        	// the quotes of a string style (an ms element's lquote and rquote) are kept
        	defSet.addAttributes(context.getStyle());
        	defSet.addAttributes(set);
        	
        	setAttributes(defSet);
        	
        	// We always want to keep the contentsWithQuotes updated
            syncQuotedContent();
        } catch (WmiNoReadAccessException nrae){
        	WmiErrorLog.log(nrae);
        } catch (WmiNoWriteAccessException e){
        	WmiErrorLog.log(e);
        }
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Delegates to the current semantics and returns null when none is set.
     */
    public Dag toDag() throws WmiNoReadAccessException {
        return (semantics != null) ? semantics.toDag(this) : null;
    }

    /**
     * Returns this model's tag
     *
     * @return WmiModelTag.MATH_STRING
     */
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_STRING;
    }

    /**
     * Only string attribute sets are accepted; any other set is logged and ignored, so the model
     * keeps its previous string set and the quote getters keep working.
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {
        if (set instanceof WmiMathStringAttributeSet) {
            super.setAttributes(set);
        } else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }

    /**
     * Supplies the string attribute set type wherever the superclass needs a fresh compatible set.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathStringAttributeSet();
    }

    /**
     * No, strings are strings
     * @return false
     */
    protected boolean enableMapleSyntaxMapping()
    {
    	return false;
    }
    
    /**
     * Don't check for quotes in here.
     */
    protected boolean checkForQuotes()
    {
    	// Returns false because the quotes of this model are held in the lquote and rquote
    	// attributes, not as characters in the text.
    	return false;
    }
    
    public void update(String undoName) throws WmiNoUpdateAccessException {
        super.update(undoName);
    }

    /**
     * Edits of this model also record the quoted cache, through WmiStringModelEdit.
     */
    protected WmiTokenModelEdit createMathTextEdit() {
        return new WmiStringModelEdit(this);
    }

    /**
     * After the base copies pending values, the quoted cache is taken from the pending model,
     * which replaceText keeps synced; the cast requires pending to be a string model.
     */
    protected void updateValuesFromPending() throws WmiNoUpdateAccessException {
        super.updateValuesFromPending();
        contentWithQuotes = ((WmiMathStringModel)pending).contentWithQuotes;
    }

    /**
     * Sets the semantics used to convert this model to a Dag.
     *
     * @param semantics the semantics for this model
     */
    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    /**
     * Generate the contentWithQuotes field based on the attributes of the model.
     * @throws WmiNoReadAccessException
     */
    private void syncQuotedContent() throws WmiNoReadAccessException {
        // If the attributes are not a string set, the cache is left as it was.
        WmiAttributeSet attrs = getAttributesForRead();
        if (attrs instanceof WmiMathStringAttributeSet) {
            WmiMathStringAttributeSet mathAttrs = (WmiMathStringAttributeSet) attrs;
            StringBuffer buffy = new StringBuffer();
            buffy.append(mathAttrs.getLeftQuote());
            // super.getText gives the unquoted contents; this class's getText would return the
            // cache itself.
            buffy.append(super.getText());
            buffy.append(mathAttrs.getRightQuote());
            contentWithQuotes = buffy.toString();
        }
    }

    /**
     * While an edit is pending, reads see the pending model's quoted text, including uncommitted
     * changes; otherwise this model's cache is returned, which can be null.
     */
    public String getText() throws WmiNoReadAccessException {
        String s = contentWithQuotes;
        if (pending instanceof WmiMathStringModel) {
            s = ((WmiMathStringModel) pending).contentWithQuotes;
        }
        return s;
    }

    /**
     * Offsets count the quote characters. Deleting from offset 0 sets the left quote to the empty
     * string, and deleting up to the end sets the right quote to empty. Each removed quote
     * shortens the span passed to replaceText by one; deleting all 5 characters of "abc" clears
     * both quotes and passes a span of 3.
     */
    public void deleteText(int offset, int length) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        int lengthAdjust = 0;

        try {
            int strlen = getLength();
            WmiAttributeSet attrs = getAttributes();

            WmiMathStringAttributeSet mathAttrs = null;
            if (attrs instanceof WmiMathStringAttributeSet) {
                mathAttrs = (WmiMathStringAttributeSet) attrs;
            }
            String leftQuote = mathAttrs.getLeftQuote();
            String rightQuote = mathAttrs.getRightQuote();

            // deleting at either end of the string removes the quote on that end
            if (offset == 0 && leftQuote.length() > 0) {
                mathAttrs.addAttribute(LEFT_QUOTE, "");
                setAttributes(mathAttrs);
                lengthAdjust++;
            }
            if (offset + length == strlen && rightQuote.length() > 0) {
                mathAttrs.addAttribute(RIGHT_QUOTE, "");
                setAttributes(mathAttrs);
                lengthAdjust++;
            }

            replaceText(null, offset, length - lengthAdjust);

        }
        catch (WmiNoReadAccessException e) {
            // If attributes cannot be read, the text is still replaced, using whatever adjustment
            // was made before the failure.
            replaceText(null, offset, length - lengthAdjust);
        }
    }

    /**
     * Replaces text, compensating the offset for any quotes. Inserting a quote
     * where the start or end quote is missing restores that quote instead.
     * @param text
     * @param offset
     * @param span
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoWriteAccessException
     */
    public void replaceText(String text, int offset, int span) throws WmiModelIndexOutOfBoundsException, WmiNoWriteAccessException {
        // If the attributes cannot be read, these defaults apply: no quotes and a model length of
        // 0.
        String leftQuote = "";
        String rightQuote = "";
        boolean leftQuotePresent = false;
        boolean rightQuotePresent = false;
        int modelLength = 0;

        // The quotes will always be an accurate reflection of the attributes
        try {
            WmiAttributeSet attrs = getAttributes();
            if (attrs instanceof WmiMathStringAttributeSet) {
                leftQuote = ((WmiMathStringAttributeSet)attrs).getLeftQuote();
                rightQuote = ((WmiMathStringAttributeSet)attrs).getRightQuote();
                leftQuotePresent = (leftQuote != null) && (leftQuote.length() > 0);
                rightQuotePresent = (rightQuote != null) && (rightQuote.length() > 0);
            }
            modelLength = getLength();
        }
        catch (WmiNoReadAccessException nra) {
            WmiErrorLog.log(nra);
        }

        // We compensate the insertion offset if there is a quote present
        int finoffset = offset;
        // Past offset 0 the left quote sits before the caret, so shift by one; at the very end the
        // right quote does too. For "abc" (length 5), offset 3 maps to 2, before c, and offset 5
        // maps to 3, the end of abc.
        finoffset -= (offset != 0 && leftQuotePresent) ? 1 : 0;
        finoffset -= (offset == modelLength && rightQuotePresent) ? 1 : 0;
        // Make sure we are within limits
        finoffset = (finoffset < 0) ? 0 : finoffset;

        // if we're at the start of the string and the left quote is missing, and we're adding a quote
        // restore the default quote and get out of here
        if (offset == 0 && leftQuote.equals("") && text != null && text.equals("\"")) {
            try {
                WmiAttributeSet attrs = getAttributes();
                // A null value makes getLeftQuote fall back to the default double quote; the typed
                // character is not inserted as text.
                attrs.addAttribute(LEFT_QUOTE, null);
                setAttributes(attrs);
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        // or we do the same thing at the end of the string
        else if (offset == modelLength && rightQuote.equals("") && text != null && text.equals("\"")) {
            try {
                WmiAttributeSet attrs = getAttributes();
                // Same as the left case for the right quote; the end test uses the length read
                // before this edit.
                attrs.addAttribute(RIGHT_QUOTE, null);
                setAttributes(attrs);
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        // Otherwise, do a normal replace with the compensated offset
        else{
        	// A null text, as passed by deleteText, removes the span without inserting anything.
        	super.replaceText(text, finoffset, span);
        }
        // Keep the pending model's quoted content in sync
        if(pending instanceof WmiMathStringModel){
        	// The pending model holds the edited text and attributes, so its cache is rebuilt from
        	// them; this model takes that cache in updateValuesFromPending.
        	try {
        		((WmiMathStringModel)pending).syncQuotedContent();
        	}
        	catch (WmiNoReadAccessException nra){
        		WmiErrorLog.log(nra);
        	}
        }
    }

    /**
     * Offsets index the quoted text, so offset 0 of "abc" is the left quote. The method returns
     * null when that text is null.
     */
    public String getSubstring(int offset, int length) throws WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
        String reply = null;
        String data = getText();

        if (data != null) {
            if (offset < 0) {
                throw new WmiModelIndexOutOfBoundsException(this, offset);
            }
            if ((offset + length) > data.length()) {
                throw new WmiModelIndexOutOfBoundsException(this, offset + length);
            }

            reply = data.substring(offset, offset + length);
        }

        return reply;
    }

    /**
     * Returns the length of the text for this text model.
     *
     * @return the length of the text of this text model
     */
    public int getLength() throws WmiNoReadAccessException {
        // Includes the quote characters, so an empty string with default quotes has length 2.
        return getText().length();
    }

    public WmiMathSemantics getSemantics() {
        return semantics;
    }


    /**
     * Returns whether a given child of this model is in the script size or not.
     * For a string model the answer is always no.
     * @param child whose display status is to be returned.
     * @return always returns false.
     * @throws WmiNoReadAccessException
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        return false;
    }

    /**
     * @see WmiFontAttributeSource#getNamedFontStyle()
     */
    public String getNamedFontStyle() throws WmiNoReadAccessException {
        // Reads the font_style_name attribute as text; the result is null when there are no
        // attributes or no such entry.
        String name = null;
        WmiAttributeSet attrs = getAttributesForRead();
        if (attrs != null) {
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return name;
    }

    /**
     * @throws WmiNoWriteAccessException
     * @see WmiFontAttributeSource#updateFontStyle(String)
     */
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Resolves the named style against this document into a font set and merges it into the
        // current attributes.
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, getDocument());
        addAttributes(defSet);
    }

    /**
     * Creates a string model holding the unquoted contents from the given offset on.
     */
    protected WmiTextModel createSubModel(int offset) throws WmiNoReadAccessException {
        // The offset indexes the unquoted contents, not the quoted text. The new model goes
        // through the normal constructor, so it gets fresh attributes from the context and the
        // implied semantics.
        String content = super.getText();

        return new WmiMathStringModel(getDocument(),
                content.substring(offset),
                new WmiMathContext((WmiFontAttributeSet) getAttributes())
        );
    }


    /**
     * The identifier is built from the quoted text, so the quote characters become ordinary
     * characters of it. It takes this model's index in the parent; with no parent it stays
     * detached, but a position in it is still returned.
     */
    public WmiModelPosition convertToIdentifier(int posIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) getAttributesForRead());
        String text = getText();
        WmiIdentifierModel newModel = new WmiIdentifierModel(getDocument(), text, text, context, false);
        WmiCompositeModel parent = getParent();
        if (parent != null) {
            int indexOfThisModel = parent.indexOf(this);
            try {
                parent.replaceChild(newModel, indexOfThisModel);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        return new WmiModelPosition(newModel, posIndex);
    }

    /**
     * Works like convertToIdentifier but produces a math text model from the quoted text.
     */
    public WmiModelPosition convertToMathText(int posIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet) getAttributesForRead());
        String text = getText();
        WmiMathTextModel newModel = new WmiMathTextModel(getDocument(), text, context);
        WmiCompositeModel parent = getParent();
        if (parent != null) {
            int indexOfThisModel = parent.indexOf(this);
            try {
                parent.replaceChild(newModel, indexOfThisModel);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        return new WmiModelPosition(newModel, posIndex);
    }


    /**
     * Converts this model into a math text model, then splits and returns that text model.
     */
    public WmiTextModel splitModel(int offset, ArrayList retokenizeList) throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiTextModel text = null;
        // We need to call convertToMathText
        WmiModelPosition pos = convertToMathText(offset);
        if (pos != null) {
            WmiModel model = pos.getModel();
            if (model instanceof WmiTextModel) {
                text = ((WmiTextModel)model).splitModel(offset);
            }
        }
        return text;
    }

    /**
     * Acts as both factory and semantics: each model it creates gets the builder as its semantics,
     * so that model's toDag comes back here.
     */
    public static class WmiStringBuilder implements WmiMathModelBuilder, WmiMathSemantics {

        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) {
            String content = dag.getData();
            // Under proc rules, newlines and double quotes in the Dag data are escaped as
            // backslash sequences before the model is created.
            if (context.useProcRules()) {
                int index = content.indexOf('\n');
                while (index >= 0) {
                    String prefix = content.substring(0, index);
                    String suffix = (index < content.length() - 1) ? content.substring(index + 1) : "";
                    // The replacement holds no newline, so searching again from the start finds
                    // the next one; x, newline, y becomes x, backslash, n, y.
                    content = prefix + "\\n" + suffix;
                    index = content.indexOf('\n');
                }
                index = content.indexOf('"');
                while (index >= 0) {
                    String prefix = content.substring(0, index);
                    String suffix = (index < content.length() - 1) ? content.substring(index + 1) : "";
                    content = prefix + "\\\"" + suffix;
                    // The search resumes past the inserted backslash and quote so the same quote
                    // is not matched again: for a"b the quote moves to index 2 and the search
                    // restarts at 3.
                    index = content.indexOf('"', index + 2);
                }
            }
            WmiMathModel model = new WmiMathStringModel(docModel, content, context);
            model.setSemantics(this);
            return model;
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            if (model != null && model instanceof WmiMathStringModel) {
                // Uses getContents rather than the quoted getText, so the cached quote strings are
                // not added to the Dag.
                return DagUtil.createStringDag(((WmiMathStringModel) model).getContents());
            }
            return null;
        }

    }

    public static class WmiMathStringAttributeSet extends WmiMathAttributeSet {

        /**
         * Names of the two attributes this set adds to the math attributes.
         */
        public final static String[] ATTRIBUTES = new String[]{
                "lquote", "rquote"
        };

        // quote values; null means the default quote
        private String leftQuote = null;
        private String rightQuote = null;

        public static final WmiAttributeKey[] STRING_KEYS = new WmiAttributeKey[]{
                new LeftQuoteKey(),
                new RightQuoteKey()
        };

        /**
         * Combines the general math keys with the two quote keys; getKeys returns this list.
         */
        public final static WmiAttributeKey[] EXTENDED_KEYS_STRING = WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiMathAttributeSet.EXTENDED_KEYS, STRING_KEYS);

        /**
         * Static, so one key map is shared by every string attribute set and replaced through
         * setKeyMap.
         */
        private static HashMap keyMap = null;

        /**
         * Static, so all instances share one cache, handed out by getCache.
         */
        private static HashMap cache = new HashMap();

        public WmiMathStringAttributeSet() {
        }

        public WmiMathStringAttributeSet(WmiMathStringAttributeSet attributes) {
            super(attributes);
            rightQuote = attributes.rightQuote;
            leftQuote = attributes.leftQuote;
        }

        public WmiAttributeSet copyAttributes() {
            return new WmiMathStringAttributeSet(this);
        }

        /**
         * Quote fields are copied from a string set even when they are null, so a source with
         * default quotes resets custom quotes here. Other set types leave the quotes alone.
         */
        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);
            if (set instanceof WmiMathStringAttributeSet) {
                WmiMathStringAttributeSet source = (WmiMathStringAttributeSet) set;
                this.rightQuote = source.rightQuote;
                this.leftQuote = source.leftQuote;
            }
        }

        public String getLeftQuote() {
            // An empty string is returned as is, meaning no quote; only null maps to the default.
            return (leftQuote != null) ? leftQuote : WmiMathStringModel.DEFAULT_QUOTE;
        }

        public String getRightQuote() {
            return (rightQuote != null) ? rightQuote : WmiMathStringModel.DEFAULT_QUOTE;
        }

        /**
         * Compares the raw fields, so a null quote and an explicit double quote make two sets
         * unequal.
         */
        public boolean equals(Object obj) {
            boolean equals = false;
            if (this == obj) {
                equals = true;
            } else if (super.equals(obj)) {
                if (obj instanceof WmiMathStringAttributeSet) {
                    WmiMathStringAttributeSet ref = (WmiMathStringAttributeSet) obj;
                    equals = true;
                    if (leftQuote != null) {
                        equals = leftQuote.equals(ref.leftQuote);
                    } else {
                        equals = ref.leftQuote == null;
                    }
                    if (rightQuote != null) {
                        equals &= rightQuote.equals(ref.rightQuote);
                    } else {
                        equals &= ref.rightQuote == null;
                    }
                }
            }
            return equals;
        }

        public int hashCode() {
            // Null is hashed like the default quote; sets that are equal have identical fields, so
            // they get equal hashes.
            int code = super.hashCode();
            if (leftQuote != null) {
                code ^= leftQuote.hashCode();
            } else {
                code ^= WmiMathStringModel.DEFAULT_QUOTE.hashCode();
            }
            if (rightQuote != null) {
                code ^= rightQuote.hashCode();
            } else {
                code ^= WmiMathStringModel.DEFAULT_QUOTE.hashCode();
            }
            return code;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }


        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS_STRING;
        }

        protected void setKeyMap(HashMap map) {
            keyMap = map;
        }


        public HashMap getCache() {
            return cache;
        }

        public static class LeftQuoteKey extends WmiStringAttributeKey {
            public LeftQuoteKey() {
                // Uses the lquote name with a null default. The key reads and writes the raw
                // field; a set of another type reads as null and ignores writes.
                super(LEFT_QUOTE, null);
            }

            public String getStringValue(WmiAttributeSet set) {
                return (set instanceof WmiMathStringAttributeSet) ?
                        ((WmiMathStringAttributeSet) set).leftQuote :
                        null;
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                if (set instanceof WmiMathStringAttributeSet) {
                    ((WmiMathStringAttributeSet) set).leftQuote = value;
                }
            }

        }

        public static class RightQuoteKey extends WmiStringAttributeKey {
            public RightQuoteKey() {
                // Mirrors LeftQuoteKey for rquote and the rightQuote field.
                super(RIGHT_QUOTE, null);
            }

            public String getStringValue(WmiAttributeSet set) {
                return (set instanceof WmiMathStringAttributeSet) ?
                        ((WmiMathStringAttributeSet) set).rightQuote :
                        null;
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                if (set instanceof WmiMathStringAttributeSet) {
                    ((WmiMathStringAttributeSet) set).rightQuote = value;
                }
            }

        }


    }

    /**
     * Undo record that also saves the quoted cache, which the base edit does not track.
     */
    public static class WmiStringModelEdit extends WmiTokenModelEdit {

        private String oldContentWithQuotes = null;
        private String newContentWithQuotes = null;

        protected WmiStringModelEdit(WmiAbstractMathTokenModel model) {
            super(model);
        }

        protected void setPreupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, StringList contents) {
            super.setPreupdateProperties(parent, attributes, contents);
            if (this.model instanceof WmiMathStringModel) {
                // Captured before the update, while the model still shows the committed quoted
                // text.
                oldContentWithQuotes = ((WmiMathStringModel)this.model).contentWithQuotes;
            }
        }

        protected void setPostupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes, StringList contents) {
            super.setPostupdateProperties(parent, attributes, contents);
            if (this.model instanceof WmiMathStringModel) {
                // Captured after the update, so redo can put back the edited quoted text.
                newContentWithQuotes = ((WmiMathStringModel)this.model).contentWithQuotes;
            }
        }

        public void undo() throws WmiNoUpdateAccessException {
            // Restores the quoted cache first, then lets the base edit undo the contents and
            // attributes.
            if (this.model instanceof WmiMathStringModel) {
                ((WmiMathStringModel)this.model).contentWithQuotes = oldContentWithQuotes;
            }
            super.undo();
        }


        public void redo() throws WmiNoUpdateAccessException {
            // Puts back the post-edit cache before the base redo reapplies the changes.
            if (this.model instanceof WmiMathStringModel) {
                ((WmiMathStringModel)this.model).contentWithQuotes = newContentWithQuotes;
            }
            super.redo();
        }
    }
}
