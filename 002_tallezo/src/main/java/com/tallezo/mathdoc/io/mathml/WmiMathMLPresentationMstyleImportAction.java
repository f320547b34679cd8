/*
 * Creates a style model for an mstyle element, fills its style attribute set from the element's
 * attributes, and on element close asks the MathML import parser to update the style model before
 * the inherited end handling. processAttributes first sets typed values: background and colour via
 * parseColor with a per-attribute fallback, the seven named math-space widths, the script level,
 * size multiplier and minimum size. It then copies every attribute as raw text into the same set.
 * Each named-space value is also handed to WmiMathOperatorView through a static call.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * WmiImportAction class to create a WmiMathStyleModel and branch off
 * the attributes defined in the <mstyle> element.
 *      
 */
public class WmiMathMLPresentationMstyleImportAction extends WmiMathMLTokenImportAction {

    /**
     * The seven MathML named space widths, thinnest to thickest; the loop in processAttributes
     * looks up each name exactly as written here and must find a matching branch for it.
     */
    private static String[] dimensionAttributes = new String[7];
    static {
        dimensionAttributes[0] = "veryverythinmathspace";
        dimensionAttributes[1] = "verythinmathspace";
        dimensionAttributes[2] = "thinmathspace";
        dimensionAttributes[3] = "mediummathspace";
        dimensionAttributes[4] = "thickmathspace";
        dimensionAttributes[5] = "verythickmathspace";
        dimensionAttributes[6] = "veryverythickmathspace";
    }

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathStyleModel m = null;
        try {
            WmiModelLock.writeLock(doc, true);

            // The style model starts with no children and an empty style attribute set.
            m = new WmiMathStyleModel(doc,
                                      new WmiModel[0],
                                      new WmiMathStyleModel.WmiMathStyleAttributeSet());
        } catch (WmiInvalidModelInitializationException imie) {
            // This exception tells us the model we tried to create isn't valid.
            WmiErrorLog.log(imie);
        } finally {
        	  // The lock is released even when construction fails, in which case null is returned
        	  // below.
        	  WmiModelLock.writeUnlock(doc);
          }
        return m;
    }

    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
      // A null parser skips both the style update and the superclass end handling.
      if (parser != null) {
         ((WmiMathMLImportParser)parser).updateStyleModel();
         super.endAction(parser, inputSource);
      }
    }	

	  
    /**
     * Process the MathML attributes that style models can have.
     *
     * @param parser the import parser
     * @param source the attributes that describe the model
     * @param model the model to which the attributes will be added
     */
    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Superclass attribute handling runs before this method reads the model's attribute set.
        super.processAttributes(parser, source, model);
        WmiAttributeSet attributes = model.getAttributes();
        WmiMathStyleModel.WmiMathStyleAttributeSet charAttr = null;

        if (attributes instanceof WmiMathAttributeSet) {
            charAttr = (WmiMathStyleModel.WmiMathStyleAttributeSet) attributes;
        }

        // Invalid colors default to white.
        //
        String background = source.getValue("background");
        // Values are lowercased before parsing, so "#FF0000" is parsed as "#ff0000". Unlike
        // mathbackground below, this also marks the set with the opaque extended style.
        if (background != null) {
            background = background.toLowerCase();
            Color color = parseColor(background, Color.WHITE);
            charAttr.setBackground(color.getRGB());
            charAttr.setExtendedStyle(WmiFontAttributeSet.OPAQUE_STYLE);
        }

        // Adjusts the space around operators and fences by setting
        // the MathML named space parameters, from veryverythinmathspace
        // to veryverythickmathspace.
        String dimension;
        // Only names present on the element are applied; thinmathspace="0.2EM" is stored as
        // "0.2em" through setThinMathSpace.
        for (int i = 0; i < dimensionAttributes.length; i++) {
            dimension = dimensionAttributes[i];
            String sizeValue = source.getValue(dimension);
            if (sizeValue != null) {
                sizeValue = sizeValue.toLowerCase();
                if (dimension.equals("veryverythinmathspace")) {
                    charAttr.setVeryVeryThinMathSpace(sizeValue);
                } else if (dimension.equals("verythinmathspace")) {
                    charAttr.setVeryThinMathSpace(sizeValue);
                } else if (dimension.equals("thinmathspace")) {
                    charAttr.setThinMathSpace(sizeValue);
                } else if (dimension.equals("mediummathspace")) {
                    charAttr.setMediumMathSpace(sizeValue);
                } else if (dimension.equals("thickmathspace")) {
                    charAttr.setThickMathSpace(sizeValue);
                } else if (dimension.equals("verythickmathspace")) {
                    charAttr.setVeryThickMathSpace(sizeValue);
                } else if (dimension.equals("veryverythickmathspace")) {
                    charAttr.setVeryVeryThickMathSpace(sizeValue);
                }
                
                // Runs for every named space present, after the value is stored on this model.
                WmiMathOperatorView.updateOperatorSpaceDimension(dimension, sizeValue);
            }
        }

        // The script level of the style.
        //
        String scriptlevel = source.getValue("scriptlevel");
        // Stored as lowercased text rather than a number, so a value such as "+1" is kept
        // verbatim.
        if (scriptlevel != null) {
            scriptlevel = scriptlevel.toLowerCase();
            charAttr.setScriptLevel(scriptlevel);
        }

        // This attribute specifies how much the size of scripts are
        // scaled by multiplying the script size by this factor.
        //
        String scriptsizemultiplierString = source.getValue("scriptsizemultiplier");
        if (scriptsizemultiplierString != null) {
            // Float.parseFloat trims surrounding whitespace, so " 0.71" gives 0.71f; non-numeric
            // text throws NumberFormatException, which is not caught here.
            float scriptsizemultiplier = Float.parseFloat(scriptsizemultiplierString);
            charAttr.setScriptSizeMultiplier(scriptsizemultiplier);
        }

        // The minimum size of scripts.
        //
        String scriptminsize = source.getValue("scriptminsize");
        if (scriptminsize != null) {
            scriptminsize = scriptminsize.toLowerCase();
            charAttr.setScriptMinSize(scriptminsize);
        }

        // Invalid colors default to black.
        //
        String mathcolor = source.getValue("mathcolor");
        // mathcolor sets the foreground, with black as the fallback for text that cannot be
        // parsed.
        if (mathcolor != null) {
            mathcolor = mathcolor.toLowerCase();
            Color color = parseColor(mathcolor, Color.BLACK);
            charAttr.setForeground(color.getRGB());
        }

        // Invalid colors default to white.
        //
        String mathbackground = source.getValue("mathbackground");
        // Applied after background, so when both attributes are present the mathbackground colour
        // overrides the background colour.
        if (mathbackground != null) {
            mathbackground = mathbackground.toLowerCase();
            Color color = parseColor(mathbackground, Color.WHITE);
            charAttr.setBackground(color.getRGB());
        }

        // Every attribute is also copied by qualified name, including those handled above. Values
        // are lowercased except fontfamily, so fontfamily="Times New Roman" keeps its capitals.
        // Null lookups are skipped.
        for (int i = 0; i < source.getLength(); i++) {
            String attributeName = source.getQName(i);
            String attributeValue = source.getValue(attributeName);
            if (attributeValue != null) {
                if (!(attributeName.equals("fontfamily"))) {
                    attributeValue = attributeValue.toLowerCase();
                }
                charAttr.addAttribute(attributeName, attributeValue);
            }
        }
        // Writes the updated set back onto the model.
        model.setAttributes(charAttr);
    }
}
