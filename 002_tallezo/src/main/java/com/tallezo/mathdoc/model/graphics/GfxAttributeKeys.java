/*
 * Describes each graphics attribute (color, font, line, symbol, shading, color type, text
 * alignment, color array and transparency) as a key object that reads and writes one field of a
 * GfxAttributeSet, which each concrete key reaches by casting the set it is handed. Most int keys
 * replace a negative stored value with the key's default in getIntValue. The enumerated keys
 * translate between stored int codes and upper-case strings such as "SOLID" or "ALIGNLEFT", and
 * pass any unmatched code or string to their superclass. Each key keeps its inherited flag in the
 * set under its own inheritance index, and the fourteen public key constants are gathered in
 * ATTRIBUTE_KEYS.
 */
package com.tallezo.mathdoc.model.graphics;

import com.tallezo.mathdoc.model.InheritedAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiFloatAttributeKey;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

import java.util.HashMap;

/**
 * Collections of strings, string values, and keys for Graphics Attribute Sets.
 */
public class GfxAttributeKeys {

    /**
     * Color key with default 0. It extends WmiColorAttributeKey rather than one of the Plot bases
     * below, so it repeats their per-index inheritance overrides itself.
     */
    private static class ColorAttributeKey extends WmiColorAttributeKey {

        private ColorAttributeKey() {
            super(COLOR, 0, getNextIndex());
        }

        /**
         * Returns the stored int unchanged; unlike most keys here, a negative value is not swapped
         * for the default.
         */
        public int getIntValue(WmiAttributeSet as) {
            return ((GfxAttributeSet) as).getColor();
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setColor(i);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

        /**
         * Any Number is narrowed with intValue, so a Double of 255.9 is stored as 255. Every other
         * value, strings included, goes to the WmiColorAttributeKey handling.
         */
        public void setValue(WmiAttributeSet as, Object value){
            if (value instanceof Number) {
                setIntValue(as,((Number)value).intValue());
            }else{
                super.setValue(as, value);
            }

        }
    }

    /**
     * Font size key with default 10, taking its inheritance handling from PlotIntAttributeKey.
     */
    private static class FontsizeAttributeKey extends PlotIntAttributeKey {

        private FontsizeAttributeKey() {
            super(FONTSIZE, 10, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int fontsize = ((GfxAttributeSet) as).getFontsize();
            // A negative stored size such as -1 reads as 10, while 0 is returned as 0 because only
            // values below zero are replaced.
            if (fontsize < 0) {
                fontsize = getDefaultValue();
            }
            return fontsize;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setFontsize(i);
        }

    }

    /**
     * String key for the font family. WmiStringAttributeKey is not one of the Plot bases, so the
     * inheritance overrides are written out here.
     */
    private static class FontfamilyAttributeKey extends WmiStringAttributeKey {

        private FontfamilyAttributeKey() {
            super(FONTFAMILY, "", getNextIndex());
        }

        public String getStringValue(WmiAttributeSet as) {
            String family = ((GfxAttributeSet) as).getFontfamily();
            // Null and zero-length stored names are both replaced by the key's default, so callers
            // do not have to tell the two apart.
            if (family == null || family.length() == 0) {
                family = getDefaultValue();
            }
            return family;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            ((GfxAttributeSet) as).setFontfamily(s);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

    }

    /**
     * Same pattern as the font family key, applied to the set's font style field.
     */
    private static class FontstyleAttributeKey extends WmiStringAttributeKey {

        private FontstyleAttributeKey() {
            super(FONTSTYLE, "", getNextIndex());
        }

        public String getStringValue(WmiAttributeSet as) {
            String style = ((GfxAttributeSet) as).getFontstyle();
            if (style == null || style.length() == 0) {
                style = getDefaultValue();
            }
            return style;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            ((GfxAttributeSet) as).setFontstyle(s);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

    }


    /**
     * Line style key with default code 0 (LINESTYLE_DEFAULT_VALUE) and strings for codes 0 to 7.
     */
    private static class LinestyleAttributeKey extends PlotIntAttributeKey {

        private LinestyleAttributeKey() {
            super(LINESTYLE, LINESTYLE_DEFAULT_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int style = ((GfxAttributeSet) as).getLinestyle();
            // Negative codes read as 0 except -2 (LINESTYLE_TICKS_VALUE), which passes through: a
            // stored -1 gives 0, a stored -2 gives -2.
            if (style < 0 && style != LINESTYLE_TICKS_VALUE) {
                style = getDefaultValue();
            }
            return style;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setLinestyle(i);
        }

        public String getStringValue(WmiAttributeSet as) {
            String result = null;
            // Switches on the raw stored code rather than on getIntValue, so a negative code such
            // as -1 or -2 is not turned into "DEFAULT" but goes to the superclass conversion.
            switch (((GfxAttributeSet) as).getLinestyle()) {
                case LINESTYLE_DEFAULT_VALUE:
                    result = DEFAULT_STRING;
                    break;
                case LINESTYLE_SOLID_VALUE:
                    result = LINESTYLE_SOLID_STRING;
                    break;
                case LINESTYLE_DOT_VALUE:
                    result = LINESTYLE_DOT_STRING;
                    break;
                case LINESTYLE_DASH_VALUE:
                    result = LINESTYLE_DASH_STRING;
                    break;
                case LINESTYLE_DASHDOT_VALUE:
                    result = LINESTYLE_DASHDOT_STRING;
                    break;
                case LINESTYLE_LONGDASH_VALUE:
                    result = LINESTYLE_LONGDASH_STRING;
                    break;
                case LINESTYLE_SPACEDASH_VALUE:
                    result = LINESTYLE_SPACEDASH_STRING;
                    break;
                case LINESTYLE_SPACEDOT_VALUE:
                    result = LINESTYLE_SPACEDOT_STRING;
                    break;

                default:
                    result = super.getStringValue(as);
                    break;
            } // end Switch
            return result;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;
            // Strings are matched exactly and case-sensitively, with the constant as receiver, so
            // a null string reaches the superclass instead of failing here. "DEFAULT" stores 0,
            // and any unlisted string is left to the inherited WmiIntAttributeKey handling.
            if (LINESTYLE_DASHDOT_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_DASHDOT_VALUE);
            } else if (LINESTYLE_DASH_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_DASH_VALUE);
            } else if (LINESTYLE_DOT_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_DOT_VALUE);
            } else if (LINESTYLE_SOLID_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_SOLID_VALUE);
            } else if (LINESTYLE_LONGDASH_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_LONGDASH_VALUE);
            } else if (LINESTYLE_SPACEDASH_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_SPACEDASH_VALUE);
            } else if (LINESTYLE_SPACEDOT_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_SPACEDOT_VALUE);
            } else if (DEFAULT_STRING.equals(s)) {
                attSet.setLinestyle(LINESTYLE_DEFAULT_VALUE);
            } else {
                super.setStringValue(as, s);
            }
        }

    }

    /**
     * Shading scheme key whose default is code 1 (SHADING_XYZ_VALUE).
     */
    private static class ShadingSchemeAttributeKey extends PlotIntAttributeKey {

        private ShadingSchemeAttributeKey() {
            super(SHADINGSCHEME, SHADING_XYZ_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int scheme = ((GfxAttributeSet) as).getShadingscheme();
            // A negative stored scheme, for example -1, reads as 1.
            if (scheme < 0) {
                scheme = getDefaultValue();
            }
            return scheme;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setShadingscheme(i);
        }

        public String getStringValue(WmiAttributeSet as) {
            String value = null;
            // Codes 5, 6 and 8 have no case here, so they go through the superclass conversion
            // just as negative codes do. In particular, the 8 stored for "DEFAULT" does not read
            // back as "DEFAULT".
            switch (((GfxAttributeSet) as).getShadingscheme()) {
                case SHADING_XY_VALUE:
                    value = SHADING_XY_STRING;
                    break;
                case SHADING_XYZ_VALUE:
                    value = SHADING_XYZ_STRING;
                    break;
                case SHADING_Z_VALUE:
                    value = SHADING_Z_STRING;
                    break;
                case SHADING_Z_HUE_VALUE:
                    value = SHADING_ZHUE_STRING;
                    break;
                case SHADING_Z_GREYSCALE_VALUE:
                    value = SHADING_ZGREYSCALE_STRING;
                    break;
                case SHADING_NONE_VALUE:
                    value = SHADING_NONE_STRING;
                    break;
                default:
                    value = super.getStringValue(as);
                    break;
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;
            if (SHADING_XY_STRING.equals(s)) {
                attSet.setShadingscheme(SHADING_XY_VALUE);
            } else if (SHADING_XYZ_STRING.equals(s)) {
                attSet.setShadingscheme(SHADING_XYZ_VALUE);
            } else if (SHADING_Z_STRING.equals(s)) {
                attSet.setShadingscheme(SHADING_Z_VALUE);
            } else if (SHADING_ZHUE_STRING.equals(s)) {
                attSet.setShadingscheme(SHADING_Z_HUE_VALUE);
            } else if (SHADING_ZGREYSCALE_STRING.equals(s)) {
                attSet.setShadingscheme(SHADING_Z_GREYSCALE_VALUE);
            } else if (SHADING_NONE_STRING.equals(s)) {
                // Choosing "NONE" writes a second field: the set's color becomes black (0). No
                // other shading string changes the color.
                attSet.setShadingscheme(SHADING_NONE_VALUE);
                attSet.setColor(COLOR_BLACK_VALUE);
            } else if (DEFAULT_STRING.equals(s)) {
                // "DEFAULT" stores 8 (SHADING_DEFAULT_VALUE), not the key's own default of 1, so
                // getIntValue later returns 8.
                attSet.setShadingscheme(SHADING_DEFAULT_VALUE);
            }
            else {
                super.setStringValue(as, s);
            }
        }

    }

    /**
     * Line thickness key with default 1; a negative stored thickness reads as 1.
     */
    private static class LinethicknessAttributeKey extends PlotIntAttributeKey {

        private LinethicknessAttributeKey() {
            super(LINETHICKNESS, 1, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int linethickness = ((GfxAttributeSet) as).getLinethickness();
            if (linethickness < 0) {
                linethickness = getDefaultValue();
            }
            return linethickness;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setLinethickness(i);
        }

    }

    /**
     * Symbol key whose default is 4 (diamond), even though code 0 is the one named "DEFAULT". A
     * negative stored code therefore reads as 4 from getIntValue.
     */
    private static class SymbolAttributeKey extends PlotIntAttributeKey {

        private SymbolAttributeKey() {
            super(SYMBOL, SYMBOL_DIAMOND_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int symbol = ((GfxAttributeSet) as).getSymbol();
            if (symbol < 0) {
                symbol = getDefaultValue();
            }
            return symbol;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setSymbol(i);
        }

        public String getStringValue(WmiAttributeSet as) {
            String value = null;
            // Uses the raw stored code, so a negative value goes to the superclass conversion
            // rather than reading as "DIAMOND".
            switch (((GfxAttributeSet) as).getSymbol()) {
                case SYMBOL_DEFAULT_VALUE:
                    value = DEFAULT_STRING;
                    break;
                case SYMBOL_BOX_VALUE:
                    value = SYMBOL_BOX_STRING;
                    break;
                case SYMBOL_CIRCLE_VALUE:
                    value = SYMBOL_CIRCLE_STRING;
                    break;
                case SYMBOL_CROSS_VALUE:
                    value = SYMBOL_CROSS_STRING;
                    break;
                case SYMBOL_DIAMOND_VALUE:
                    value = SYMBOL_DIAMOND_STRING;
                    break;
                case SYMBOL_POINT_VALUE:
                    value = SYMBOL_POINT_STRING;
                    break;
                case SYMBOL_SOLIDBOX_VALUE:
                    value = SYMBOL_SOLIDBOX_STRING;
                    break;
                case SYMBOL_SOLIDCIRCLE_VALUE:
                    value = SYMBOL_SOLIDCIRCLE_STRING;
                    break;
                case SYMBOL_SOLIDDIAMOND_VALUE:
                    value = SYMBOL_SOLIDDIAMOND_STRING;
                    break;
                case SYMBOL_DIAGONALCROSS_VALUE:
                    value = SYMBOL_DIAGONALCROSS_STRING;
                    break;
                case SYMBOL_SPHERE_VALUE:
                    value = SYMBOL_SPHERE_STRING;
                    break;
                case SYMBOL_SOLIDSPHERE_VALUE:
                    value = SYMBOL_SOLIDSPHERE_STRING;
                    break;

                case SYMBOL_ASTERISK_VALUE:
                    value = SYMBOL_ASTERISK_STRING;
                    break;

                default:
                    value = super.getStringValue(as);
                    break;
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;
            // "DEFAULT" stores 0, which getIntValue returns as 0 rather than 4 because only
            // negative codes are replaced.
            if (SYMBOL_BOX_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_BOX_VALUE);
            } else if (SYMBOL_CIRCLE_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_CIRCLE_VALUE);
            } else if (SYMBOL_CROSS_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_CROSS_VALUE);
            } else if (SYMBOL_DIAMOND_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_DIAMOND_VALUE);
            } else if (SYMBOL_POINT_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_POINT_VALUE);
            } else if (SYMBOL_ASTERISK_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_ASTERISK_VALUE);
            } else if (SYMBOL_SOLIDBOX_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_SOLIDBOX_VALUE);
            } else if (SYMBOL_SOLIDCIRCLE_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_SOLIDCIRCLE_VALUE);
            } else if (SYMBOL_SOLIDDIAMOND_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_SOLIDDIAMOND_VALUE);
            } else if (SYMBOL_DIAGONALCROSS_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_DIAGONALCROSS_VALUE);
            } else if (SYMBOL_SPHERE_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_SPHERE_VALUE);
            } else if (SYMBOL_SOLIDSPHERE_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_SOLIDSPHERE_VALUE);
            } else if (DEFAULT_STRING.equals(s)) {
                attSet.setSymbol(SYMBOL_DEFAULT_VALUE);
            } else {
                super.setStringValue(as, s);
            }
        }

    }

    /**
     * Color type key with default 0 (RGB). It extends WmiIntAttributeKey directly, so it carries
     * its own inheritance overrides.
     */
    private static class ColorTypeAttributeKey extends WmiIntAttributeKey {

        private ColorTypeAttributeKey() {
            super(COLOR_TYPE, COLORTYPE_RGB_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int type = ((GfxAttributeSet) as).getColortype();
            if (type < 0) {
                type = getDefaultValue();
            }
            return type;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setColortype(i);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

        public String getStringValue(WmiAttributeSet as) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;
            String value = null;
            // Maps 0 to "RGB", 2 to "HSV" and 1 to "HUE". Every other code, negatives included,
            // goes to the superclass conversion.
            switch (attSet.getColortype()) {
                case COLORTYPE_RGB_VALUE:
                    value = COLOR_TYPE_RGB_STRING;
                    break;
                case COLORTYPE_HSV_VALUE:
                    value = COLOR_TYPE_HSV_STRING;
                    break;
                case COLORTYPE_HUE_VALUE:
                    value = COLOR_TYPE_HUE_STRING;
                    break;
                default:
                    value = super.getStringValue(as);
                    break;
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;
            // Only "RGB", "HSV" and "HUE" are recognised; "DEFAULT" is not, and it reaches the
            // superclass like any other string.
            if (COLOR_TYPE_RGB_STRING.equals(s)) {
                attSet.setColortype(COLORTYPE_RGB_VALUE);
            } else if (COLOR_TYPE_HSV_STRING.equals(s)) {
                attSet.setColortype(COLORTYPE_HSV_VALUE);
            } else if (COLOR_TYPE_HUE_STRING.equals(s)) {
                attSet.setColortype(COLORTYPE_HUE_VALUE);
            } else {
                super.setStringValue(as, s);
            }
        }

    }

    /**
     * Symbol size key with default 10; a negative stored size reads as 10.
     */
    private static class SymbolsizeAttributeKey extends PlotIntAttributeKey {

        private SymbolsizeAttributeKey() {
            super(SYMBOLSIZE, 10, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int symbolsize = ((GfxAttributeSet) as).getSymbolsize();
            if (symbolsize < 0) {
                symbolsize = getDefaultValue();
            }
            return symbolsize;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setSymbolsize(i);
        }

    }

    /**
     * Horizontal text alignment key with default 0 (centred). It uses codes 0, 2 and 4 from the
     * table it shares with the vertical alignment key.
     */
    private static class TextHorizontalAlignmentAttributeKey extends PlotIntAttributeKey {

        private TextHorizontalAlignmentAttributeKey() {
            super(TEXT_HORIZONTAL_ALIGNMENT, TEXT_CENTRED_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int value = ((GfxAttributeSet) as).getTextHorizontalAlignment();

            if (value < 0) {
                value = getDefaultValue();
            }

            return value;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setTextHorizontalAlignment(i);
        }

        public String getStringValue(WmiAttributeSet as) {
            String value = null;

            // A vertical-only code such as 1 (above) has no case here, so it goes to the
            // superclass conversion.
            switch (((GfxAttributeSet) as).getTextHorizontalAlignment()) {

                case TEXT_CENTRED_VALUE:
                    value = TEXT_CENTRED_STRING;
                    break;

                case TEXT_LEFT_VALUE:
                    value = TEXT_LEFT_STRING;
                    break;
                case TEXT_RIGHT_VALUE:
                    value = TEXT_RIGHT_STRING;
                    break;

                default:
                    value = super.getStringValue(as);
                    break;
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;

            // Only the left, right and centred strings are accepted; "ALIGNABOVE" and "ALIGNBELOW"
            // fall through to the superclass.
            if (TEXT_LEFT_STRING.equals(s)) {
                attSet.setTextHorizontalAlignment(TEXT_LEFT_VALUE);
            } else if (TEXT_RIGHT_STRING.equals(s)) {
                attSet.setTextHorizontalAlignment(TEXT_RIGHT_VALUE);
            } else if (TEXT_CENTRED_STRING.equals(s)) {
                attSet.setTextHorizontalAlignment(TEXT_CENTRED_VALUE);
            } else {
                super.setStringValue(as, s);
            }
        }
    }

    /**
     * Vertical text alignment key with default 1 (above). It uses codes 0, 1 and 3 of the shared
     * table.
     */
    private static class TextVerticalAlignmentAttributeKey extends PlotIntAttributeKey {

        private TextVerticalAlignmentAttributeKey() {
            super(TEXT_VERTICAL_ALIGNMENT, TEXT_ABOVE_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            int value = ((GfxAttributeSet) as).getTextVerticalAlignment();

            if (value < 0) {
                value = getDefaultValue();
            }

            return value;
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setTextVerticalAlignment(i);
        }

        public String getStringValue(WmiAttributeSet as) {
            String value = null;

            // A horizontal-only code such as 2 or 4 has no case here, so it goes to the superclass
            // conversion.
            switch (((GfxAttributeSet) as).getTextVerticalAlignment()) {

                case TEXT_CENTRED_VALUE:
                    value = TEXT_CENTRED_STRING;
                    break;

                case TEXT_ABOVE_VALUE:
                    value = TEXT_ABOVE_STRING;
                    break;
                case TEXT_BELOW_VALUE:
                    value = TEXT_BELOW_STRING;
                    break;

                default:
                    value = super.getStringValue(as);
                    break;
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            GfxAttributeSet attSet = (GfxAttributeSet) as;

            // Only the above, below and centred strings are accepted; "ALIGNLEFT" and "ALIGNRIGHT"
            // fall through to the superclass.
            if (TEXT_ABOVE_STRING.equals(s)) {
                attSet.setTextVerticalAlignment(TEXT_ABOVE_VALUE);
            } else if (TEXT_BELOW_STRING.equals(s)) {
                attSet.setTextVerticalAlignment(TEXT_BELOW_VALUE);
            } else if (TEXT_CENTRED_STRING.equals(s)) {
                attSet.setTextVerticalAlignment(TEXT_CENTRED_VALUE);
            } else {
                super.setStringValue(as, s);
            }
        }

    }

    /**
     * Untyped key for the set's int[] color array, constructed with a null default.
     */
    private static class ColorArrayAttributeKey extends WmiUntypedAttributeKey {

        private ColorArrayAttributeKey() {
            super(COLOR_ARRAY, null, getNextIndex());

        }

        private ColorArrayAttributeKey(String name, Object defaultValue) {
            super(name, defaultValue);
        }

        public Object getValue(WmiAttributeSet as) {
            int[] value = null;
            // A null set yields null instead of failing the cast.
            if (as != null) {
                value = ((GfxAttributeSet) as).getColorArray();
            }
            return value;
        }

        public void setValue(WmiAttributeSet as, Object o) {
            // A null set is ignored. A non-null value that is not an int[] fails the cast with
            // ClassCastException, while a null value is passed on to the set as it is.
            if (as != null) {
                ((GfxAttributeSet) as).setColorArray((int[]) o);
            }
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

    }

    /**
     * Transparency key over one int field in which 0 stands for 0.0 and 255 for 1.0, with default
     * 0. Callers can read and write that field as an int, a float or a string.
     */
    private static class TransparencyAttributeKey extends WmiIntAttributeKey {

        /**
         * Bounds of the stored scale. The string conversions clamp to them, and the float
         * conversions divide or multiply by the maximum.
         */
        private static final int TRANSPARENCY_MIN_VALUE = 0;
        private static final int TRANSPARENCY_MAX_VALUE = 255;

        private TransparencyAttributeKey() {
            super(TRANSPARENCY, TRANSPARENCY_DEFAULT_VALUE, getNextIndex());
        }

        public int getIntValue(WmiAttributeSet as) {
            // Returns the raw stored int with no clamping and no default substitution.
            return ((GfxAttributeSet) as).getTransparency();
        }

        public void setIntValue(WmiAttributeSet as, int i) {
            ((GfxAttributeSet) as).setTransparency(i);
        }

        /**
         * Example: a stored 51 gives 0.2, while a stored 300 gives about 1.18 and is clamped to
         * 1.0.
         */
        public float getFloatValue(WmiAttributeSet as) {
            // convert from 0 -> 255 range to 0.0 -> 1.0 range
            float val = (float) (((GfxAttributeSet) as).getTransparency() / (double) TRANSPARENCY_MAX_VALUE);

            // Don't allow values out of range
            if (val < 0.0f)
                val = 0.0f;
            else if (val > 1.0f)
                val = 1.0f;

            return val;
        }

        /**
         * Truncates rather than rounds, and does not clamp: 0.5f gives 127.5, stored as 127, and
         * 2.0f gives 510.
         */
        public void setFloatValue(WmiAttributeSet as, float f) {
            // convert from 0.0 -> 1.0 range to 0 -> 255 range
            ((GfxAttributeSet) as).setTransparency((int) (f * (float) TRANSPARENCY_MAX_VALUE));
        }

        /**
         * Returns the String from getStringValue, not a Float, so generic getValue callers see
         * text such as "0.5".
         */
        public Object getValue(WmiAttributeSet as) {
            // get in the 0.0 -> 1.0 range
            return getStringValue(as);
        }

        /**
         * Stored values at or below 0 give "0.0", and values at or above 255 give "1.0". In
         * between, the value is divided by 255 and given in the fewest decimals that setStringValue
         * turns back into it, as the plot commands name it: 51 gives "0.2" and 128 gives "0.5".
         */
        public String getStringValue(WmiAttributeSet as) {
            int transparency = ((GfxAttributeSet) as).getTransparency();
            String value = null;

            if (transparency <= GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MIN_VALUE) {
                value = "0.0"; //$NON-NLS-1$
            } else if (transparency >= GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MAX_VALUE) {
                value = "1.0"; //$NON-NLS-1$
            } else {
                // Convert 0 -> 255 range to 0.0 -> 1.0 range.
                for (double scale = 10; value == null; scale *= 10) {
                    // Tries one decimal, then two, then three, keeping a candidate only when it
                    // maps back to the stored value. For 100, 0.4 maps back to 102 and 0.39 to 99,
                    // so "0.392" is returned. Three decimals miss by at most 0.0005 × 255, about
                    // 0.13, so for every stored value from 1 to 254 the loop ends by the third
                    // pass.
                    double fraction = Math.round(transparency * scale / TRANSPARENCY_MAX_VALUE) / scale;
                    // The cast to float mirrors Float.parseFloat in setStringValue, and the
                    // rounding mirrors its Math.round. The check therefore accepts a decimal only
                    // if its float form rounds back to the stored value, which is what makes the
                    // string round-trip.
                    value = Math.round((double) (float) fraction * TRANSPARENCY_MAX_VALUE) == transparency ? Double.toString(fraction) : null;
                }
            }
            return value;
        }

        public void setStringValue(WmiAttributeSet as, String s) {
            int transparency = 0;
            // Float.parseFloat throws NumberFormatException for text that is not a number and
            // NullPointerException for null, before the set is changed.
            float f = Float.parseFloat(s);

            // Clamps to 0..255 and rounds to nearest. "0.392" gives 99.96, stored as 100; "0.5"
            // gives 127.5, stored as 128; "-3" gives 0 and "1.7" gives 255.
            if (f <= (float) GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MIN_VALUE) {
                transparency = GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MIN_VALUE;
            } else if (f >= 1.0f) {
                transparency = GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MAX_VALUE;
            } else {
                // Convert 0.0 -> 1.0 range to 0 -> 255 range.
                transparency = (int) Math.round((double) f * (double) GfxAttributeKeys.TransparencyAttributeKey.TRANSPARENCY_MAX_VALUE);
            }
            ((GfxAttributeSet) as).setTransparency(transparency);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }

    }

    /**
     * Base for int keys that keep their inherited flag in a GfxAttributeSet under the key's
     * inheritance index. Because the set is cast, passing any other InheritedAttributeSet makes
     * these methods throw ClassCastException.
     */
    public static abstract class PlotIntAttributeKey extends WmiIntAttributeKey {

        protected PlotIntAttributeKey(String attributeName, int defaultValue, int indexValue) {
            super(attributeName, defaultValue, indexValue);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }
    }

    /**
     * Boolean counterpart of PlotIntAttributeKey, with the same per-index inheritance storage and
     * the same cast.
     */
    public static abstract class PlotBooleanAttributeKey extends WmiBooleanAttributeKey {

        protected PlotBooleanAttributeKey(String attributeName, boolean defaultValue, int indexValue) {
            super(attributeName, defaultValue, indexValue);
        }

        public boolean isInherited(InheritedAttributeSet as) {
            return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
        }
    }

    /**
     * Float counterpart whose public constructor takes its index from getNextIndex() itself, so
     * subclasses pass only a name and a default.
     */
    public static abstract class PlotFloatAttributeKey extends WmiFloatAttributeKey {

        public PlotFloatAttributeKey(String attributeName, float defaultValue) {
            super(attributeName, defaultValue, getNextIndex());
        }

        public boolean isInherited(InheritedAttributeSet as) {
            // Unlike the other bases, this checks the set's type first. A null set, or one that is
            // not a GfxAttributeSet, reports not inherited.
            if (as instanceof GfxAttributeSet) {
                return ((GfxAttributeSet) as).isInheritedByIndex(getInheritanceIndex());
            }
            return false;
        }

        public void setInheritance(InheritedAttributeSet as, boolean isInherited) {
            // A null set, or one of another type, is ignored without error.
            if (as instanceof GfxAttributeSet) {
                ((GfxAttributeSet) as).setInheritedByIndex(getInheritanceIndex(), isInherited);
            }
        }

    }

    /**
     * These keys are built during class initialisation in this order, which is the order of their
     * getNextIndex() calls. Their names and defaults are compile-time constants, so the
     * constructors can use them even though they are declared further down; a non-constant
     * initialiser there would still be null or 0 at this point.
     */
    public static final InheritedAttributeKey COLOR_KEY = new ColorAttributeKey();
    public static final InheritedAttributeKey FONTSIZE_KEY = new FontsizeAttributeKey();
    public static final InheritedAttributeKey LINESTYLE_KEY = new LinestyleAttributeKey();
    public static final InheritedAttributeKey SYMBOL_KEY = new SymbolAttributeKey();
    public static final InheritedAttributeKey LINETHICKNESS_KEY = new LinethicknessAttributeKey();
    public static final InheritedAttributeKey SYMBOLSIZE_KEY = new SymbolsizeAttributeKey();
    public static final InheritedAttributeKey SHADINGSCHEME_KEY = new ShadingSchemeAttributeKey();
    public static final InheritedAttributeKey COLOR_TYPE_KEY = new ColorTypeAttributeKey();
    public static final InheritedAttributeKey FONTFAMILY_KEY = new FontfamilyAttributeKey();
    public static final InheritedAttributeKey FONTSTYLE_KEY = new FontstyleAttributeKey();
    public static final InheritedAttributeKey COLOR_ARRAY_KEY = new ColorArrayAttributeKey();
    public static final InheritedAttributeKey TEXT_HORIZONTAL_ALIGNMENT_KEY = new TextHorizontalAlignmentAttributeKey();
    public static final InheritedAttributeKey TEXT_VERTICAL_ALIGNMENT_KEY = new TextVerticalAlignmentAttributeKey();
    public static final InheritedAttributeKey TRANSPARENCY_KEY = new TransparencyAttributeKey();

    /**
     * The same fourteen keys, in declaration order. This must stay below their declarations,
     * because static fields are assigned in textual order and an earlier array would hold nulls.
     */
    private static final WmiAttributeKey[] ATTRIBUTE_KEYS = {
            COLOR_KEY,
            FONTSIZE_KEY,
            LINESTYLE_KEY,
            SYMBOL_KEY,
            LINETHICKNESS_KEY,
            SYMBOLSIZE_KEY,
            SHADINGSCHEME_KEY,
            COLOR_TYPE_KEY,
            FONTFAMILY_KEY,
            FONTSTYLE_KEY,
            COLOR_ARRAY_KEY,
            TEXT_HORIZONTAL_ALIGNMENT_KEY,
            TEXT_VERTICAL_ALIGNMENT_KEY,
            TRANSPARENCY_KEY
    };

    static {

        HashMap indexMap = new HashMap();

        for (int i = 0; i < ATTRIBUTE_KEYS.length; i++) {
            indexMap.put(ATTRIBUTE_KEYS[i].getAttributeName(), ATTRIBUTE_KEYS[i]);
        }

    }

    /**
     * Both accessors return the one shared array object rather than a copy.
     */
    public WmiAttributeKey[] getKeys() {
        return ATTRIBUTE_KEYS;
    }

    public static WmiAttributeKey[] getStaticKeys() {
        return ATTRIBUTE_KEYS;
    }


    /**
     * Spelling of an Attribute Key
     */
    public static final String COLOR = "color"; //$NON-NLS-1$
    /**
     * These names are passed to the key constructors. The shadingscheme, symbolsize and text
     * alignment names are declared further down among their values.
     */
    public static final String COLOR_ARRAY = "colorarray"; //$NON-NLS-1$
    public static final String COLOR_TYPE = "colortype"; //$NON-NLS-1$
    public static final String FONTFAMILY = "fontfamily"; //$NON-NLS-1$
    public static final String FONTSTYLE = "fontstyle"; //$NON-NLS-1$
    public static final String FONTSIZE = "fontsize"; //$NON-NLS-1$
    public static final String LINESTYLE = "linestyle"; //$NON-NLS-1$
    public static final String LINETHICKNESS = "linethickness"; //$NON-NLS-1$
    public static final String SYMBOL = "symbol"; //$NON-NLS-1$
    public static final String TRANSPARENCY = "transparency"; //$NON-NLS-1$

    /**
     * Values for color attribute.
     */
    public static final int COLOR_RED_VALUE = 0x00FF0000;
    /**
     * Colors are packed as 0x00RRGGBB with the top byte zero, so red fills bits 16 to 23 and blue
     * bits 0 to 7.
     */
    public static final int COLOR_GREEN_VALUE = 0x0000FF00;
    public static final int COLOR_BLUE_VALUE = 0x000000FF;
    /**
     * Black (0) is also what the shading key writes to the color when "NONE" is chosen.
     */
    public static final int COLOR_BLACK_VALUE = 0x00000000;
    public static final int COLOR_CYAN_VALUE = 0x0000FFFF;
    public static final int COLOR_GOLD_VALUE = 0x00CC7F32;
    public static final int COLOR_GRAY_VALUE = 0x00808080;
    public static final int COLOR_ORANGE_VALUE = 0x00FFC800;
    public static final int COLOR_WHITE_VALUE = 0x00FFFFFF;
    public static final int COLOR_YELLOW_VALUE = 0x00FFFF00;

    public static final String COLOR_BLACK_STRING = "BLACK"; //$NON-NLS-1$
    public static final String COLOR_BLUE_STRING = "BLUE"; //$NON-NLS-1$
    public static final String COLOR_CYAN_STRING = "CYAN"; //$NON-NLS-1$
    public static final String COLOR_GOLD_STRING = "GOLD"; //$NON-NLS-1$
    public static final String COLOR_GRAY_STRING = "GRAY"; //$NON-NLS-1$
    public static final String COLOR_GREEN_STRING = "GREEN"; //$NON-NLS-1$
    public static final String COLOR_ORANGE_STRING = "ORANGE"; //$NON-NLS-1$
    public static final String COLOR_RED_STRING = "RED"; //$NON-NLS-1$
    public static final String COLOR_YELLOW_STRING = "YELLOW"; //$NON-NLS-1$
    public static final String COLOR_TYPE_RGB_STRING = "RGB"; //$NON-NLS-1$
    public static final String COLOR_TYPE_HSV_STRING = "HSV"; //$NON-NLS-1$
    public static final String COLOR_TYPE_HUE_STRING = "HUE"; //$NON-NLS-1$

    /**
     * Values for colortype attribute.
     */
    public static final int COLORTYPE_RGB_VALUE = 0;
    /**
     * HUE is 1 and HSV is 2, the reverse of the order in which their strings are declared above.
     */
    public static final int COLORTYPE_HUE_VALUE = 1;
    public static final int COLORTYPE_HSV_VALUE = 2;

    //Value of DEFAULT setting
    public static final String DEFAULT_STRING = "DEFAULT";

    /**
     * Values for linestyle attribute.
     */
    public static final int LINESTYLE_TICKS_VALUE = -2;
    /**
     * Code 0 is what "DEFAULT" stores, and what every negative code other than -2 reads as through
     * getIntValue.
     */
    public static final int LINESTYLE_DEFAULT_VALUE = 0;
    public static final int LINESTYLE_SOLID_VALUE = 1;
    public static final int LINESTYLE_DOT_VALUE = 2;
    public static final int LINESTYLE_DASH_VALUE = 3;
    public static final int LINESTYLE_DASHDOT_VALUE = 4;
    public static final int LINESTYLE_LONGDASH_VALUE = 5;
    public static final int LINESTYLE_SPACEDASH_VALUE = 6;
    public static final int LINESTYLE_SPACEDOT_VALUE = 7;

    /**
     * Strings for the values of linestyle attribute.
     */
    public static final String LINESTYLE_SOLID_STRING = "SOLID"; //$NON-NLS-1$
    public static final String LINESTYLE_DOT_STRING = "DOT"; //$NON-NLS-1$
    public static final String LINESTYLE_DASH_STRING = "DASH"; //$NON-NLS-1$
    public static final String LINESTYLE_DASHDOT_STRING = "DASHDOT"; //$NON-NLS-1$
    public static final String LINESTYLE_TICKS_STRING = "_TICKS"; //$NON-NLS-1$
    public static final String LINESTYLE_LONGDASH_STRING = "_LONGDASH"; //$NON-NLS-1$
    public static final String LINESTYLE_SPACEDASH_STRING = "_SPACEDASH"; //$NON-NLS-1$
    public static final String LINESTYLE_SPACEDOT_STRING = "_SPACEDOT"; //$NON-NLS-1$

    /**
     * Values for shadingscheme attribute.
     */
    public static final String SHADINGSCHEME = "shadingscheme"; //$NON-NLS-1$
    public static final String SHADING_XY_STRING = "XYSHADING"; //$NON-NLS-1$
    public static final String SHADING_XYZ_STRING = "XYZSHADING"; //$NON-NLS-1$
    public static final String SHADING_Z_STRING = "ZSHADING"; //$NON-NLS-1$
    public static final String SHADING_ZHUE_STRING = "ZHUE"; //$NON-NLS-1$
    public static final String SHADING_ZGREYSCALE_STRING = "ZGREYSCALE"; //$NON-NLS-1$
    public static final String SHADING_NONE_STRING = "NONE"; //$NON-NLS-1$


    /**
     * Codes 5 and 6 have no string in the shading key, and 8 is only written by "DEFAULT". All
     * three go to the superclass when converted back to text.
     */
    public static final int SHADING_XY_VALUE = 0;
    public static final int SHADING_XYZ_VALUE = 1;
    public static final int SHADING_Z_VALUE = 2;
    public static final int SHADING_Z_HUE_VALUE = 3;
    public static final int SHADING_Z_GREYSCALE_VALUE = 4;
    public static final int SHADING_USER_VALUE = 5;
    public static final int SHADING_SINGLE_COLOUR_VALUE = 6;
    public static final int SHADING_NONE_VALUE = 7;
    /**
     * Stored by the "DEFAULT" string; distinct from the shading key's own default of 1.
     */
    public static final int SHADING_DEFAULT_VALUE = 8;

    /**
     * Code 0 is the one named "DEFAULT", but the symbol key's default value is 4.
     */
    public static final int SYMBOL_DEFAULT_VALUE = 0;
    public static final int SYMBOL_BOX_VALUE = 1;
    public static final int SYMBOL_CIRCLE_VALUE = 2;
    public static final int SYMBOL_CROSS_VALUE = 3;
    public static final int SYMBOL_DIAMOND_VALUE = 4;
    public static final int SYMBOL_POINT_VALUE = 5;
    public static final int SYMBOL_SOLIDBOX_VALUE = 6;
    public static final int SYMBOL_SOLIDCIRCLE_VALUE = 7;
    public static final int SYMBOL_SOLIDDIAMOND_VALUE = 8;


    public static final int SYMBOL_DIAGONALCROSS_VALUE = 9;
    /**
     * Asterisk takes 10, between diagonal cross and sphere, and SymbolType follows this numeric
     * order.
     */
    public static final int SYMBOL_ASTERISK_VALUE = 10;
    public static final int SYMBOL_SPHERE_VALUE = 11;
    public static final int SYMBOL_SOLIDSPHERE_VALUE = 12;
    
    public static final String SYMBOL_BOX_STRING = "BOX"; //$NON-NLS-1$
    public static final String SYMBOL_CIRCLE_STRING = "CIRCLE"; //$NON-NLS-1$
    public static final String SYMBOL_CROSS_STRING = "CROSS"; //$NON-NLS-1$
    public static final String SYMBOL_DIAMOND_STRING = "DIAMOND"; //$NON-NLS-1$
    public static final String SYMBOL_POINT_STRING = "POINT"; //$NON-NLS-1$
    public static final String SYMBOL_SOLIDBOX_STRING = "_SOLIDBOX"; //$NON-NLS-1$
    public static final String SYMBOL_SOLIDCIRCLE_STRING = "_SOLIDCIRCLE"; //$NON-NLS-1$
    public static final String SYMBOL_SOLIDDIAMOND_STRING = "_SOLIDDIAMOND"; //$NON-NLS-1$

    public static final String SYMBOL_DIAGONALCROSS_STRING = "_DIAGONALCROSS"; //$NON-NLS-1$
    public static final String SYMBOL_ASTERISK_STRING = "_ASTERISK"; //$NON-NLS-1$
    public static final String SYMBOLSIZE = "symbolsize"; //$NON-NLS-1$

    public static final String TEXT_HORIZONTAL_ALIGNMENT = "texthalignment"; //$NON-NLS-1$
    public static final String TEXT_VERTICAL_ALIGNMENT = "textvalignment"; //$NON-NLS-1$


    public static final String SYMBOL_SPHERE_STRING = "_SPHERE"; //$NON-NLS-1$
    public static final String SYMBOL_SOLIDSPHERE_STRING = "_SOLIDSPHERE"; //$NON-NLS-1$

    /**
     * Values for texthalignment and textvalignment attributes
     */
    public static final int TEXT_CENTRED_VALUE = 0;
    /**
     * The two alignment keys share this table. Horizontal accepts 0, 2 and 4, vertical accepts 0,
     * 1 and 3, so every code except 0 belongs to only one of them.
     */
    public static final int TEXT_ABOVE_VALUE = 1;
    public static final int TEXT_RIGHT_VALUE = 2;
    public static final int TEXT_BELOW_VALUE = 3;
    public static final int TEXT_LEFT_VALUE = 4;

    // Text alignment strings carry a leading 'ALIGN'
    public static final String TEXT_ABOVE_STRING = "ALIGNABOVE"; //$NON-NLS-1$
    public static final String TEXT_RIGHT_STRING = "ALIGNRIGHT"; //$NON-NLS-1$
    public static final String TEXT_BELOW_STRING = "ALIGNBELOW"; //$NON-NLS-1$
    public static final String TEXT_LEFT_STRING = "ALIGNLEFT"; //$NON-NLS-1$
    public static final String TEXT_CENTRED_STRING = "ALIGNCENTRED"; //$NON-NLS-1$

    /**
     * Default value for the "transparency" attribute. Transparency is stored in the range 0 -> 255
     * and exposed as a float in the range 0.0 -> 1.0.
     */
    public static final int TRANSPARENCY_DEFAULT_VALUE = 0;

    /**
     * The plot symbols, in the order of their SYMBOL_..._VALUE numbers.
     */
    public enum SymbolType {
        /**
         * Each constant's ordinal equals its SYMBOL_..._VALUE code: DEFAULT is 0, DIAMOND is 4 and
         * SOLIDSPHERE is 12. Inserting or reordering constants would break any conversion that
         * relies on ordinal() or values()[code].
         */
        DEFAULT, BOX, CIRCLE, CROSS, DIAMOND, POINT, SOLIDBOX, SOLIDCIRCLE, SOLIDDIAMOND,
        DIAGONALCROSS, ASTERISK, SPHERE, SOLIDSPHERE
    }

}
