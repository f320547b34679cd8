package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * Base class for token elements. Subclasses create the model, and this class applies the shared
 * style attributes.
 */
public abstract class WmiMathMLTokenImportAction extends WmiMathMLImportAction {

    public abstract WmiModel createModel(WmiMathDocumentModel doc);

    /**
     * colorString must be non-null. Names that are unknown or undecodable, and malformed hex such
     * as "#" or "#xyz", return defaultColor.
     */
    public static Color parseColor(String colorString, Color defaultColor) {
        Color color = null;
        // MathML colors can either be expressed in a the form '#FFAA00' simliar to Java
        // or by using real color names such as grey, aqua, etc.
        // If given an actual color name, look up real RGB value in colour map
        if (!colorString.startsWith("#")) {
            try {
                String colorValue = WmiMathAttributeSet.getColour(colorString.toLowerCase());
                // An empty lookup result means the name is not in the map.
                if (!colorValue.equals(""))
                    color = Color.decode(colorValue);
                else
                    color = defaultColor;
            }
            catch (NumberFormatException nfe) {
                color = defaultColor;
            }
        }
        // Otherwise parse it as a hexadecimal RGB value
        else {
            try {
                // A length of 4 means "#" plus three hex digits. Each digit is repeated, as MathML
                // and CSS read "#rgb", so "#fa0" decodes as 0xffaa00.
                if (colorString.length() == 4) {
                	// Double each digit of the short form
                	String fullColorString = colorString.substring(1, 2) + colorString.substring(1, 2) + colorString.substring(2, 3) + colorString.substring(2, 3) + colorString.substring(3, 4) + colorString.substring(3, 4);
                    color = Color.decode("0x" + fullColorString);
                } else {
                    // Any other length goes straight to decode, so "#ffaa00" gives 0xffaa00.
                    color = Color.decode("0x" + colorString.substring(1));
                }

            }
            catch (NumberFormatException nfe) {
                color = defaultColor;
            }
        }
        return color;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The mathcolor and mathbackground needs to be in the process
        // list of each of the MathML tags, since they can be assigned
        // to any one of them.  Even if it is a sub tag.
        super.processAttributes(parser, source, model);
        WmiAttributeSet attributes = model.getAttributes();
        WmiMathAttributeSet charAttr = null;
        if (attributes instanceof WmiMathAttributeSet){
            charAttr = (WmiMathAttributeSet)attributes;
        }
        // Attribute sets that are not WmiMathAttributeSet are left untouched.
        if (charAttr != null) {
            String mathcolor = source.getValue("mathcolor");
            // The color attribute is read only when mathcolor is absent. The same fallback applies
            // to fontsize below.
            if (mathcolor == null) {
                mathcolor = source.getValue("color");
            }
            if (mathcolor != null) {
                mathcolor = mathcolor.toLowerCase();
                // An unparseable foreground falls back to black, while an unparseable background
                // falls back to white.
                Color color = parseColor(mathcolor, Color.BLACK);
                charAttr.setForeground(color.getRGB());
                if (model instanceof WmiAbstractMathTokenModel) {
                    ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MATH_COLOR_FLAG);
                }
            }
            String mathbackground = source.getValue("mathbackground");
            if (mathbackground != null) {
                mathbackground = mathbackground.toLowerCase();
                Color color = parseColor(mathbackground, Color.WHITE);
                charAttr.setBackground(color.getRGB());
                charAttr.setExtendedStyle(charAttr.getExtendedStyle() | WmiFontAttributeSet.OPAQUE_STYLE);
                if (model instanceof WmiAbstractMathTokenModel) {
                    ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MATH_BACKGROUND_FLAG);
                }
            }
            String mathsize = source.getValue("mathsize");
            if (mathsize == null) {
                mathsize = source.getValue("fontsize");
            }
            if (mathsize != null) {
                try {
                    mathsize = mathsize.toLowerCase();
                    // A plain integer, a MathML keyword (small, normal, big) or a length such as
                    // "24pt", read as mstyle reads it.
                    new WmiMathAttributeSet.MathSizeKey().setStringValue(charAttr, mathsize);
                    if (model instanceof WmiAbstractMathTokenModel) {
                        ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MATH_SIZE_FLAG);
                    }
                }
                catch (NumberFormatException e) {
                }
            }
            String mathvariant = source.getValue("mathvariant");
            if (mathvariant == null) {
                // mathvariant holds both bold and italics, consolidate these with the "default" case
                String weight = source.getValue("fontweight");
                String style = source.getValue("fontstyle");
                // The match is exact and case-sensitive. Bold or italic already on the set also
                // counts, so a variant can be derived even when neither font attribute is present.
                boolean isBold = (weight!=null && weight.equals("bold")) ? true : charAttr.isBold();
                boolean isItalic = (style!=null && style.equals("italic")) ? true : charAttr.isItalic();
                if (isBold) {
                    if (isItalic) {
                        mathvariant = "bold-italic";
                    } else {
                        mathvariant = "bold";
                    }
                } else if (isItalic) {
                    mathvariant = "italic";
                }
            }

            if (mathvariant != null) {
                // reset extended style flags to ignore combination of bold & italic (same flag)
                // since MathMl deals explicitly with both bold & italic on their own
                int extendedStyle = charAttr.getExtendedStyle();
                charAttr.setExtendedStyle(extendedStyle & ~WmiFontAttributeSet.ITALIC_STYLE);

                charAttr.addAttribute("mathvariant", mathvariant.toLowerCase());
                // Only a variant the element writes is its own; one derived from the token's
                // default style (an identifier's italic) leaves an enclosing mstyle's variant to win.
                if (model instanceof WmiAbstractMathTokenModel && (source.getValue("mathvariant") != null
                        || source.getValue("fontweight") != null || source.getValue("fontstyle") != null)) {
                    ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.MATH_VARIANT_FLAG);
                }
            }
            String fontFamily = source.getValue("fontfamily");
            if (fontFamily != null) {
                charAttr.addAttribute("fontfamily", fontFamily);
                if (model instanceof WmiAbstractMathTokenModel) {
                    ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.FONT_FAMILY_FLAG);
                }
            }
            model.setAttributes(charAttr);
        }
    }
}
