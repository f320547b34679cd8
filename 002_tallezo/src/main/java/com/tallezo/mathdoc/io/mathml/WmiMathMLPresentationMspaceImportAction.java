package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;

import org.xml.sax.Attributes;

/**
 * WmiImportAction class to create a WmiMathSpaceModel and branch off
 * the attributes defined in the <mspace> element.
 *      
 */
public class WmiMathMLPresentationMspaceImportAction extends WmiMathMLImportAction {


    /**
     * Builds an empty space model. The document write lock is held only while the constructor
     * runs, and the finally block releases it even if construction throws.
     */
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathSpaceModel m = null;
        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathSpaceModel(doc,
                    "",
                    new WmiMathSpaceModel.WmiMathSpaceAttributeSet());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    /**
     * Add attributes to the model based on the description in the 
     * <mspace> element.  This method gets called when the import parser 
     * parses an Attributes object. 
     *
     * @param parser the import parser
     * @param source            the attributes that describe the model
     * @param model   the model to which the structure attributes will
     *                          be added
     */
    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The superclass handles the shared attributes first. The mspace-specific ones below are
        // then added to the same attribute set.
        super.processAttributes(parser, source, model);
        String width;
        String depth;
        String linebreak;
        String height;

        WmiMathSpaceModel.WmiMathSpaceAttributeSet charAttr = (WmiMathSpaceModel.WmiMathSpaceAttributeSet) model.getAttributes();
        // Each attribute is stored exactly as written, with no lowercasing. An absent attribute
        // leaves the set untouched and raises no flag. The four flags are distinct powers of two,
        // from 131072 (2^17) up to 1048576 (2^20), so each attribute marks its own bit.
        if ((height = source.getValue("height")) != null) {
            charAttr.addAttribute("height", height);
            ((WmiMathSpaceModel)model).setModifiedFlag(WmiMathSpaceModel.HEIGHT_FLAG);
        }
        if ((width = source.getValue("width")) != null){
            charAttr.addAttribute("width", width);
            ((WmiMathSpaceModel)model).setModifiedFlag(WmiMathSpaceModel.WIDTH_FLAG);
        }
        if ((depth = source.getValue("depth")) != null){
            charAttr.addAttribute("depth", depth);
            ((WmiMathSpaceModel)model).setModifiedFlag(WmiMathSpaceModel.DEPTH_FLAG);
        }
        if ((linebreak = source.getValue("linebreak")) != null){
            charAttr.addAttribute("linebreak", linebreak);
            ((WmiMathSpaceModel)model).setModifiedFlag(WmiMathSpaceModel.LINEBREAK_FLAG);
        }
        // Writes the set back so the model picks up the additions.
        model.setAttributes(charAttr);
    }
}
