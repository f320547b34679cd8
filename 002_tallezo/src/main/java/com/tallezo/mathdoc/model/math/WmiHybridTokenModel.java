package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * <p>A math model that is used to represent "hybrid" objects -- those objects that
 * do not fit into other math model structure.</p>
 */

public class WmiHybridTokenModel extends WmiAbstractArrayCompositeMathModel implements WmiMathTokenModel, WmiFontAttributeSource {

    /**
     * Tag and contents are fixed at construction; no setter exists.
     */
    private WmiModelTag tag = null;
    private String contents = null;

    public WmiHybridTokenModel(WmiMathDocumentModel doc, WmiModelTag tag, String contents) {
        super(doc);

        this.tag = tag;
        this.contents = contents;
    }

    /**
     * Reports composite even though it is also a token model.
     */
    public boolean isComposite() {
        return true;
    }

    public WmiModelTag getTag() {
        return this.tag;
    }

    /*
     * A hybrid model is visible, as long as its document
     * does not hide it
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        // With no document the model counts as visible.
        WmiMathDocumentModel doc;
        boolean visible = true;

        doc = getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }

        return visible;
    }

    /**
     * {@inheritDoc}
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }

    public String getTokenContents() throws WmiNoReadAccessException {
        // Callers must hold a read lock even though the contents never change.
        verifyReadLock();
        return this.contents;
    }

    /*
     * A hybrid expression does not contain information that can be translated to computer algebra
     */
    public WmiMathSemantics getSemantics() {
        return null;
    }

    /**
     * The argument is ignored, so getSemantics always returns null.
     */
    public void setSemantics(WmiMathSemantics semantics) {
        // do nothing, these are necessarily null
    }

    /**
     * No Dag is produced, consistent with having no semantics.
     */
    public Dag toDag() throws WmiNoReadAccessException {
        return null;
    }

    public String getNamedFontStyle() throws WmiNoReadAccessException {
        WmiAttributeSet attrs;
        String name = null;

        // Returns null when there are no attributes or no "font_style_name" attribute. Any other
        // value is converted with toString.
        attrs = getAttributesForRead();

        if (attrs != null) {
            Object nameObj = attrs.getAttribute("font_style_name");

            if (nameObj != null) {
                name = nameObj.toString();
            }
        }

        return name;
    }

    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiFontAttributeSet defSet;

        defSet = new WmiFontAttributeSet();

        // The named style is resolved against this model's document, then added to the model's own
        // attributes.
        defSet.setNamedFontStyle(name, this.getDocument());
        addAttributes(defSet);
    }

    /**
     * Hybrid models will never use the script sizes.
     *
     * @param child The element that is generating the font
     * @return <code>true</code> if script sizes should be used and
     *         <code>false</code> otherwise
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        return false;
    }
}
