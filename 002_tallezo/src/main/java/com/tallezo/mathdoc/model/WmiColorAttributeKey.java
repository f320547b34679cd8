package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.io.mathml.WmiMathMLTokenImportAction;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.util.WmiStringParseTools;

import java.awt.Color;
import java.util.regex.Pattern;

/**
 * A colour is held as a packed int 0xRRGGBB. Its string form is "[r,g,b]".
 */
public abstract class WmiColorAttributeKey extends WmiIntAttributeKey
{
    /**
     * This accepts "#RRGGBB" or "xRRGGBB", with an optional leading "0" (for example "0x1A2B3C").
     * It needs exactly six digits and takes no alpha.
     */
    private static Pattern hex = Pattern.compile("0?[#xX][0-9a-fA-F]{6}");

    /**
     * Create a color attribute with default value, defaultValue
     */
    public WmiColorAttributeKey(String name, int defaultValue)
    {
        super(name, defaultValue);
    }

    public WmiColorAttributeKey(String name, int defaultValue, int inheritanceAttributeIndex)
    {
        super(name, defaultValue, inheritanceAttributeIndex);
    }

    public String getStringValue(WmiAttributeSet attr)
    {
        int value = getIntValue(attr);
        return createRGBStringFromColorIndex(value);
    }

    public Object getValue(WmiAttributeSet attr)
    {
        return getStringValue(attr);
    }

    /**
     * Formats are tried in order: "[r,g,b]", then hex, then a colour name. A result of -1 means
     * not recognised, and the string goes to the MathML colour parser, which also reads the short
     * "#rgb" form and gives the default for anything it cannot read.
     */
    public void setStringValue(WmiAttributeSet attr, String value)
    {
        int iValue = createColorIndexFromRGBString(value);
        if (iValue == -1) {
            iValue = createColorIndexFromHexString(value);
        }
        if (iValue == -1) {
            iValue = createColorIndexFromColorName(value);
        }
        if (iValue == -1) {
            iValue = WmiMathMLTokenImportAction.parseColor(value, new Color(getDefaultValue())).getRGB() & 0xFFFFFF;
        }
        setIntValue(attr, iValue);
    }

    public void setValue(WmiAttributeSet attr, Object value)
    {
        if (value instanceof Color) {
            // Color.getRGB puts the alpha byte in the top 8 bits. It is masked off here, as the
            // string conversions do.
            setIntValue(attr, ((Color) value).getRGB() & 0xFFFFFF);
        } else {
            super.setValue(attr, value);
        }
    }

    /**
     * This expects "[r,g,b]". Parsing starts at index 1, which skips the opening bracket without
     * checking it. For example, "[255,128,0]" gives 0xFF8000 = 16744448.
     */
    public static int createColorIndexFromRGBString(String colorStr)
    {
        int iValue = -1;
        try {
            int startIndex = 1;
            int endIndex = colorStr.indexOf(','); // position of first comma
            // A check of > 0 also rejects a comma at index 0. A missing separator leaves the
            // result at -1.
            if (endIndex > 0) {
                int red = WmiStringParseTools.parseInt(colorStr, startIndex, endIndex);
                startIndex = endIndex + 1;
                endIndex = colorStr.indexOf(',', startIndex); // position of
                                                                // second comma
                if (endIndex > 0) {
                    int green = WmiStringParseTools.parseInt(colorStr, startIndex, endIndex);

                    startIndex = endIndex + 1;
                    endIndex = colorStr.indexOf(']', startIndex); // position of
                                                                    // closing
                                                                    // brace on
                                                                    // rgb
                                                                    // string
                    if (endIndex > 0) {
                        int blue = WmiStringParseTools.parseInt(colorStr, startIndex, endIndex);

                        iValue = (red << 16) + (green << 8) + blue;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // If a component is not a number, the error is logged and -1 is returned.
            WmiErrorLog.log(e);
        }
        return iValue;
    }

    public static int createColorIndexFromColorName(String name)
    {
        // An empty string from the lookup means the name is unknown.
        String hexValue = WmiMathAttributeSet.getColour(name);

        if (hexValue.equals("")) {
            return -1;
        } else {
            return createColorIndexFromHexString(hexValue);
        }
    }

    /**
     * Creates a color from a hex string. Returns -1 on error.
     * 
     * @param colorStr
     *            the hex string to create a color from
     * @return a color value created from the string, -1 if string is in error
     */
    public static int createColorIndexFromHexString(String colorStr)
    {
        int colorIndex = -1;
        // Upper-casing means hexToDec sees only 0-9 and A-F, and the marker is '#' or 'X'.
        colorStr = colorStr.toUpperCase();

        if (hex.matcher(colorStr).matches()) { // make sure it matches [0]#RRGGBB or [0]xRRGGBB
            // Digits start after the '#' or 'X' marker, one position later when a leading "0" is
            // present. For example, "0XFF0000" starts at index 2.
            int start = 1;
            if (colorStr.startsWith("0")) {
                start++;
            }

            int red = hexToDec(colorStr.charAt(start++)) * 16 + hexToDec(colorStr.charAt(start++));
            int green = hexToDec(colorStr.charAt(start++)) * 16 + hexToDec(colorStr.charAt(start++));
            int blue = hexToDec(colorStr.charAt(start++)) * 16 + hexToDec(colorStr.charAt(start++));
            colorIndex = (red << 16) + (green << 8) + blue;
        }

        return colorIndex;
    }

    /**
     * convert a hex char code to a decimal number
     * 
     * @param ch
     *            the char to convert
     * @return the decimal number corresponding to the char
     */
    private static int hexToDec(char ch)
    {
        // Characters outside 0-9, a-f and A-F give 0. The pattern check keeps them from reaching
        // this method.
        int value = 0;
        if (ch >= 48 && ch <= 57) { // 0 - 9
            value = ch - 48;
        } else if (ch >= 97 && ch <= 102) { // a-f
            value = ch - 'a' + 10;
        } else if (ch >= 65 && ch <= 70) { // A-F
            value = ch - 'A' + 10;
        }
        return value;
    }

    public static String createRGBHexStringFromColor(Color color)
    {
        return (createRGBHexStringFromColorTriplet(color.getRed(), color.getGreen(), color.getBlue()));
    }

    public static String createRGBHexStringFromColorIndex(int index)
    {
        // Masking to 24 bits drops any alpha byte from Color.getRGB.
        return (createRGBHexStringFromColorTriplet(index >> 16 & 0xff, index >> 8 & 0xff, index & 0xff));
    }

    public static String createRGBHexStringFromColorTriplet(int r, int g, int b)
    {
        // Each channel is padded to two lowercase digits with no prefix. For example, (255, 8, 0)
        // gives "ff0800".
        StringBuffer rgb = new StringBuffer();

        String red = Integer.toHexString(r);
        if (red.length() == 1) {
            rgb.append('0');
        }
        rgb.append(red);

        String green = Integer.toHexString(g);
        if (green.length() == 1) {
            rgb.append('0');
        }
        rgb.append(green);

        String blue = Integer.toHexString(b);
        if (blue.length() == 1) {
            rgb.append('0');
        }
        rgb.append(blue);

        return rgb.toString();
    }

    public static String createRGBStringFromColorIndex(int value)
    {
        // For example, 0xFF8000 gives "[255,128,0]", the same form createColorIndexFromRGBString
        // reads back.
        StringBuffer buffy = new StringBuffer();
        buffy.append("[");
        buffy.append(value >> 16 & 0xff);
        buffy.append(",");
        buffy.append(value >> 8 & 0xff);
        buffy.append(",");
        buffy.append(value & 0xff);
        buffy.append("]");

        return buffy.toString();
    }

    public static String createRGBStringFromColor(Color color)
    {
        StringBuffer rgb = new StringBuffer("[");
        rgb.append(color.getRed());
        rgb.append("," + color.getGreen());
        rgb.append("," + color.getBlue() + "]");

        return rgb.toString();
    }
}
