package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;

/**
 * Family, size, colors, style name and a bit mask of boolean styles live in plain fields. Each key
 * in ATTRIBUTE_KEYS reads and writes one of these fields through the set.
 */
public class WmiFontAttributeSet extends WmiAbstractArrayAttributeSet implements WmiStyleAttributeSet
{
    // Encoding strings
    public static final String ENCODING_SHIFT_JIS = "shift_JIS";
    public static final String ENCODING_ISO8859_1 = "ISO8859-1";
    public static final String ENCODING_UTF8 = "UTF-8";

    public final static String BOLD = "bold";
    public final static String ITALIC = "italic";
    public final static String UNDERLINE = "underline";
    public final static String SUPERSCRIPT = "superscript";
    public final static String SUBSCRIPT = "subscript";
    public final static String OPAQUE = "opaque";
    public final static String FOREGROUND = "foreground";
    public final static String BACKGROUND = "background";
    public final static String FAMILY = "family";
    public final static String SIZE = "size";
    public final static String EXECUTABLE = "executable";
    public final static String READ_ONLY = "readonly";
    public final static String COMPOSED = "composed";
    public final static String CONVERTED = "converted";
    public final static String IM_SELECTED = "imselected";
    public final static String PLACEHOLDER = "placeholder";
    public final static String SELECTION_PLACEHOLDER = "selection-placeholder";
    public final static String STYLE_NAME = "font_style_name";

    public final static String SET_PROPERTY = "true";
    public final static String RESET_PROPERTY = "false";

    /**
     * Each style flag is a distinct bit, so flags combine with OR in extendedStyle and are tested
     * with hasStyle. A new flag needs the next free bit, 0x2000. A matching FontStyleBitKey is
     * what maps a bit to a named boolean attribute.
     */
    public final static int PLAIN_STYLE = 0;
    public final static int BOLD_STYLE = 0x1;
    public final static int ITALIC_STYLE = 0x2;
    public final static int UNDERLINE_STYLE = 0x4;
    public final static int SUBSCRIPT_STYLE = 0x8;
    public final static int SUPERSCRIPT_STYLE = 0x10;
    public final static int OPAQUE_STYLE = 0x20;
    public final static int EXECUTABLE_STYLE = 0x40;
    public final static int READ_ONLY_STYLE = 0x80;
    public final static int COMPOSED_STYLE = 0x100;
    public final static int CONVERTED_STYLE = 0x200;
    public final static int IM_SELECTED_STYLE = 0x400;
    public final static int PLACEHOLDER_STYLE = 0x800;
    public final static int SELECTION_PLACEHOLDER_STYLE = 0x1000;

    /**********************************************************************
     * The possible keys extracted from this set.
     **********************************************************************
     */
    protected final static String[] ATTRIBUTE_KEY_SET = {FAMILY, SIZE, BOLD,
            ITALIC, UNDERLINE, SUBSCRIPT, SUPERSCRIPT, OPAQUE, FOREGROUND,
            BACKGROUND, EXECUTABLE, READ_ONLY, COMPOSED, CONVERTED,
            IM_SELECTED, PLACEHOLDER, SELECTION_PLACEHOLDER, STYLE_NAME};
    /**
     * Static fields initialize in source order. DEFAULT_FAMILY must stay above FAMILY_KEY and
     * DEFAULT_FONT_ATTRIBUTES, which read it while being built, or they would see null.
     */
    public final static String DEFAULT_FAMILY = getDefaultStyleFontFamily();
    public final static int DEFAULT_SIZE = 12;
    public final static int DEFAULT_STYLE = PLAIN_STYLE;
    /**
     * Colors are packed 0xRRGGBB ints, as new Color(int) in exportAsMStyleTag reads them. The
     * defaults give black text on a white background.
     */
    public final static int DEFAULT_FOREGROUND = 0x000000;
    public final static int DEFAULT_BACKGROUND = 0xFFFFFF;

    /**
     * The family is chosen once, when the class loads, from the encoding locale. Changing the
     * locale later does not change DEFAULT_FAMILY.
     */
    private static String getDefaultStyleFontFamily()
    {
        String family = "Times New Roman";
        Locale locale = RuntimeLocale.getEncodingLocale();
        // Only a Japanese encoding locale switches away from Times New Roman.
        if (RuntimeLocale.areLocalesEqual(locale, Locale.JAPANESE)) {
            family = WmiFontAttributeSet.getDefaultJapaneseSansSerifFont();
        }

        return family;
    }

    /**********************************************************************
     * Returns an appropriate font family name that supports Japanese, based
     * on the current operating system
     **********************************************************************
     */
    private static String getDefaultJapaneseSansSerifFont()
    {
        String fontName = null;
        if (RuntimePlatform.isMac()) {
            // Mac versions reported as 3 or lower get Osaka and later ones Hiragino Kaku Gothic
            // Pro. Every other platform gets MS Gothic.
            if (RuntimePlatform.getMacOSVersion() <= 3) {
                fontName = "Osaka";
            } else {
                fontName = "Hiragino Kaku Gothic Pro";
            }
        } else {
            fontName = "MS Gothic";
        }

        return fontName;
    }

    // Attribute keys for individual properties
    public static final WmiAttributeKey BOLD_KEY = new FontStyleBitKey(BOLD, BOLD_STYLE);
    /**
     * Each bit key maps one attribute name onto one style bit. Reading tests the bit, and writing
     * goes through setStyle, so the subscript/superscript exclusivity applies here too.
     */
    public static final WmiAttributeKey ITALIC_KEY = new FontStyleBitKey(ITALIC, ITALIC_STYLE);
    public static final WmiAttributeKey UNDERLINE_KEY = new FontStyleBitKey(UNDERLINE, UNDERLINE_STYLE);
    public static final WmiAttributeKey SUBSCRIPT_KEY = new FontStyleBitKey(SUBSCRIPT, SUBSCRIPT_STYLE);
    public static final WmiAttributeKey SUPERSCRIPT_KEY = new FontStyleBitKey(SUPERSCRIPT, SUPERSCRIPT_STYLE);
    public static final WmiAttributeKey OPAQUE_KEY = new FontStyleBitKey(OPAQUE, OPAQUE_STYLE);
    public static final WmiAttributeKey EXECUTABLE_KEY = new FontStyleBitKey(EXECUTABLE, EXECUTABLE_STYLE);
    public static final WmiAttributeKey READ_ONLY_KEY = new FontStyleBitKey(READ_ONLY, READ_ONLY_STYLE);
    public static final WmiAttributeKey COMPOSED_KEY = new FontStyleBitKey(COMPOSED, COMPOSED_STYLE);
    public static final WmiAttributeKey CONVERTED_KEY = new FontStyleBitKey(CONVERTED, CONVERTED_STYLE);
    public static final WmiAttributeKey IM_SELECTED_KEY = new FontStyleBitKey(IM_SELECTED, IM_SELECTED_STYLE);
    public static final WmiAttributeKey PLACEHOLDER_KEY = new FontStyleBitKey(PLACEHOLDER, PLACEHOLDER_STYLE);
    public static final WmiAttributeKey SELECTION_PLACEHOLDER_KEY = new FontStyleBitKey(SELECTION_PLACEHOLDER, SELECTION_PLACEHOLDER_STYLE);

    public static final WmiAttributeKey FOREGROUND_KEY = new FontForegroundKey();
    public static final WmiAttributeKey BACKGROUND_KEY = new FontBackgroundKey();
    public static final WmiAttributeKey STYLE_KEY = new FontStyleKey();
    public static final WmiAttributeKey FAMILY_KEY = new FontFamilyKey();
    public static final WmiAttributeKey SIZE_KEY = new FontSizeKey();

    /**
     * Must be built after every key above it; placed higher it would hold nulls. It lists the same
     * names as ATTRIBUTE_KEY_SET, in a slightly different order.
     */
    public final static WmiAttributeKey[] ATTRIBUTE_KEYS = {FAMILY_KEY,
            SIZE_KEY, BOLD_KEY, ITALIC_KEY, UNDERLINE_KEY, SUBSCRIPT_KEY,
            SUPERSCRIPT_KEY, FOREGROUND_KEY, BACKGROUND_KEY, OPAQUE_KEY,
            EXECUTABLE_KEY, READ_ONLY_KEY, COMPOSED_KEY, CONVERTED_KEY,
            IM_SELECTED_KEY, PLACEHOLDER_KEY, SELECTION_PLACEHOLDER_KEY, STYLE_KEY};

    /**
     * Created after the keys and defaults, so its fields pick up the default values.
     */
    public final static WmiFontAttributeSet DEFAULT_FONT_ATTRIBUTES = new WmiFontAttributeSet();
    /**
     * keymap and cache are static, so every instance of this class shares one key map and one
     * cache.
     */
    private static HashMap keymap = null;
    private static HashMap cache = new HashMap();

    /**********************************************************************
     * The name for the font style set
     **********************************************************************
     */
    private String fontStyleName = null;

    /**********************************************************************
     * The font family
     **********************************************************************
     */
    private String family = DEFAULT_FAMILY;

    /**********************************************************************
     * The font size
     **********************************************************************
     */
    private int size = DEFAULT_SIZE;

    /**********************************************************************
     * The foreground color
     **********************************************************************
     */
    private int foreground = DEFAULT_FOREGROUND;

    /**********************************************************************
     * The background color
     **********************************************************************
     */
    private int background = DEFAULT_BACKGROUND;

    /**********************************************************************
     * The extended style.
     **********************************************************************
     */
    private int extendedStyle = DEFAULT_STYLE;

    /**********************************************************************
     * The foreground color, as a string.
     **********************************************************************
     */
    private String foregroundString = null;

    /**********************************************************************
     * The background color, as a string.
     **********************************************************************
     */
    private String backgroundString = null;

    /**********************************************************************
     * The default constructor.
     **********************************************************************
     */
    public WmiFontAttributeSet()
    {
    }

    /**
     * Sets only the style name; every other field keeps its default.
     */
    public WmiFontAttributeSet(String styleName)
    {
        this.fontStyleName = styleName;
    }

    /**********************************************************************
     * Copy constructor.
     *
     * @param source The  thing to copy.
     **********************************************************************
     */
    public WmiFontAttributeSet(WmiFontAttributeSet source)
    {
        this.copyFontAttributes(source);
    }

    /**********************************************************************
     * Copy all of the font attributes from another font attribute set.
     *
     * @param source The thing to copy.
     **********************************************************************
     */
    public void copyFontAttributes(WmiFontAttributeSet source)
    {
        // Every field is copied, the style name included. The source must not be null.
        this.fontStyleName = source.getFontStyleName();

        this.family = source.getFamily();
        this.size = source.getSize();

        this.foreground = source.getForeground();
        // The cached color strings are cleared rather than copied, so they are rebuilt from the
        // new color values on the next request.
        this.foregroundString = null;

		this.background = source.getBackground();
        this.backgroundString = null;

        this.extendedStyle = source.getExtendedStyle();
    }

    /**********************************************************************
     * Add the attributes from another set.
     * If the other set is a font attribute set, copy it.
     * Otherwise, handle things the normal way.
     *
     * @param set The attribute set to add.
     **********************************************************************
     */
	public void addAttributes(WmiAttributeSet set) {
		// A font set replaces all of this set's fields, including any the other set left at their
		// defaults, rather than merging. Any other kind of set goes through the generic path.
		if (set instanceof WmiFontAttributeSet) {
			this.copyFontAttributes((WmiFontAttributeSet)set);
		}
		else {
			super.addAttributes(set);
		}
	}

    /**********************************************************************
     * Get the value of the extended style property.
     *
     * @return The extended style property.
     * @see #setExtendedStyle(int)
     **********************************************************************
     */
    public int getExtendedStyle()
    {
        return extendedStyle;
    }

    /**********************************************************************
     * Get the name of the font style.
     *
     * @return The name of the font style.
     * @see #getStyleName
     * @see #setFontStyleName
     **********************************************************************
     */
    public String getFontStyleName()
    {
        return this.fontStyleName;
    }

    /**********************************************************************
     * Get the name of the style.
     *
     * @return The name of the font style.
     **********************************************************************
     */
    public String getStyleName()
    {
        // Same value as getFontStyleName.
        return this.fontStyleName;
    }


    /**********************************************************************
     * Set the name of the font style.
     *
     * @param style the style to set.
     * @see #getFontStyleName
     **********************************************************************
     */
    public void setFontStyleName(String style)
    {
        this.fontStyleName = style;
    }

    /**********************************************************************
     * Determine if this font has any of the given style bits.
     *
     * @param style The style to check for.
     * @return Whether or not this has that style.
     **********************************************************************
     */
    public boolean hasStyle(int style)
    {
        // True when any bit of the mask is set, so a mask of several flags asks "any of", not "all
        // of". A mask of 0 is always false.
        if ((extendedStyle & style) != 0) {
            return true;
        }
        return false;
    }

    /**********************************************************************
     * Set or clear a style bit for this font.
     *
     * @param style The style to set.
     * @param state Whether to set or clear the style.
     **********************************************************************
     */
	public void setStyle(int style, boolean state) {
		// Exclusivity applies only when style is exactly one of the two bits. Turning one on
		// clears both first, so BOLD|SUPERSCRIPT (0x11) followed by SUBSCRIPT gives BOLD|SUBSCRIPT
		// (0x09). Clearing one never touches the other.
		if (state && (style == SUBSCRIPT_STYLE || style == SUPERSCRIPT_STYLE)) {
			// switching on super or subscript - make sure the other style is disabled
			extendedStyle &= ~(SUBSCRIPT_STYLE | SUPERSCRIPT_STYLE);
		}

		if (state) {
			this.extendedStyle |= style;
		}
		else {
			this.extendedStyle &= ~style;
		}
	}

    /**********************************************************************
     * Get whether the font for this layout property is bold or not.
     *
     * @return Whether this font is bold.
     **********************************************************************
     */
    public boolean isBold()
    {
        return this.hasStyle(BOLD_STYLE);
    }

    /**********************************************************************
     * Determine whether the font is executable.
     *
     * @return The executable property
     **********************************************************************
     */
    public boolean isExecutable()
    {
        return this.hasStyle(EXECUTABLE_STYLE);
    }

    /**********************************************************************
     * Get whether the font for this layout property is italic or not.
     *
     * @return Whether this font is italic.
     **********************************************************************
     */
    public boolean isItalic()
    {
        return this.hasStyle(ITALIC_STYLE);
    }

    /**********************************************************************
     * Determine whether the font's background color is set or not
     *
     * @return The opaque property
     **********************************************************************
     */
    public boolean isOpaque()
    {
        return this.hasStyle(OPAQUE_STYLE);
    }

    /**********************************************************************
     * Check to see if the font is read only.
     *
     * @return The read only property.
     **********************************************************************
     */
    public boolean isReadOnly()
    {
        return this.hasStyle(READ_ONLY_STYLE);
    }

    /**********************************************************************
     * Get whether the font for this layout property is subscript or not.
     *
     * @return Whether this font is subscipt.
     **********************************************************************
     */
    public boolean isSubscript()
    {
        return this.hasStyle(SUBSCRIPT_STYLE);
    }

    /**********************************************************************
     * Get whether the font for this layout property is superscript or not.
     *
     * @return Whether this font is superscipt.
     **********************************************************************
     */
    public boolean isSuperscript()
    {
        return this.hasStyle(SUPERSCRIPT_STYLE);
    }

    /**********************************************************************
     * Determine whether the font for this layout property is underlined or not.
     *
     * @return Whether this font is underlined.
     **********************************************************************
     */
    public boolean isUnderlined()
    {
        return this.hasStyle(UNDERLINE_STYLE);
    }

    /**********************************************************************
     * Check whether this is an input method text region.
     *
     * @return Whether we are composed input text.
     **********************************************************************
     */
    public boolean isComposed()
    {
        return this.hasStyle(COMPOSED_STYLE);
    }

    /**********************************************************************
     * Check whether this is a converted character.
     *
     * @return Whether we have completed conversion.
     **********************************************************************
     */
    public boolean isConverted()
    {
        return this.hasStyle(CONVERTED_STYLE);
    }

    /**********************************************************************
     * Check whether this is a selected input method text region.
     *
     * @return Whether we are selected input method text.
     **********************************************************************
     */
    public boolean isInputMethodSelected()
    {
        return this.hasStyle(IM_SELECTED_STYLE);
    }

    /**********************************************************************
     * Check all the input method style flags to see if we have any text
     * from the input method.
     **********************************************************************
     */
    public boolean isInputMethodText()
    {
        // The three bits are distinct, so their sum equals their OR: 0x100 + 0x200 + 0x400 =
        // 0x700. The result is true if any one of them is set.
        return this.hasStyle(COMPOSED_STYLE +
        					 CONVERTED_STYLE +
        					 IM_SELECTED_STYLE);
    }

    /**********************************************************************
     * Set the colors for the font.
     *
     * @param foreground The desired foreground color.
     * @param background The desired background color.
     * @param opaque The desired opaque state.
     *
     * @see #getForeground
     * @see #getBackground
     * @see #isOpaque
     **********************************************************************
     */
    public void setColor(int foreground, int background, boolean opaque)
    {
        // Goes through the setters so the cached color strings are cleared.
        this.setForeground(foreground);
        this.setBackground(background);
        this.setStyle(OPAQUE_STYLE, opaque);
    }

    /**********************************************************************
     * Set the value of the extended style property.
     *
     * @param styleID The styleID to be put in the model.
     * @see #getExtendedStyle()
     **********************************************************************
     */
    public void setExtendedStyle(int styleID)
    {
        // Replaces the whole mask without the check that setStyle applies, so both the subscript
        // and superscript bits can end up set here.
        this.extendedStyle = styleID;
    }

    /**********************************************************************
     * Get the name of the font family.
     *
     * @return The family of the font.
     **********************************************************************
     */
    public String getFamily()
    {
        return this.family;
    }

    /**********************************************************************
     * Set the name of the font family.
     *
     * @param family The desired font family.
     *
     * @see #getFamily
     **********************************************************************
     */
    public void setFamily(String family)
    {
        this.family = family;
    }

    /**********************************************************************
     * Get the font size.
     *
     * @return The font size.
     **********************************************************************
     */
    public int getSize()
    {
        return this.size;
    }

    /**********************************************************************
     * Set the font size.
     *
     * @param size The desired font size.
     **********************************************************************
     */
    public void setSize(int size)
    {
        this.size = size;
    }

    /**********************************************************************
     * Set the font family and size.
     *
     * @param family The desied font family.
     * @param size The desired size of the font.
     *
     * @see #getFamily
     * @see #getSize
     **********************************************************************
     */
    public void setFont(String family, int size)
    {
        this.family = family;
        this.size = size;
    }

    /**********************************************************************
     * Set the named font style. This also results in the attributes that
     * make up this style to be added to the attribute set.
     *
     * @param name The name of the style.
     * @param doc The document containing the style.
     *
     * @throws WmiNoReadAccessException if the style is found, but access to
     *          the style attributes is denied.
     **********************************************************************
     */
    public void setNamedFontStyle(String name, WmiMathDocumentModel doc) throws WmiNoReadAccessException
    {
        // The name is stored even when it is null or the document has no such style. When the
        // style is found, addAttributes copies the whole named set, so family, size, colors, flags
        // and the style name itself all come from it.
        setFontStyleName(name);
        if (name != null && doc != null) {
            WmiFontAttributeSet defSet = doc.getFontStyle(name);
            if (defSet != null) {
                this.addAttributes(defSet);
            }
        }
    }
    /**********************************************************************
     * Get the background color of the font.
     *
     * @return The background color of the font.
     **********************************************************************
     */
    public int getBackground()
    {
        return this.background;
    }

	public String getBackgroundColorString()
	{
		// Built on first request and kept until setBackground or a copy clears it. Any code that
		// changes background must also reset this cache.
		if (backgroundString == null) {
			backgroundString = WmiColorAttributeKey.createRGBStringFromColorIndex(background);
		}
		return backgroundString;
	}

    /**********************************************************************
     * Set the background color to be used by the font.
     *
     * @param color The desired background color.
     *
     * @see #getBackground
     **********************************************************************
     */
    public void setBackground(int color)
    {
        this.background = color;
        this.backgroundString = null;
    }

    /**********************************************************************
     * Get the color of the foreground color.
     *
     * @return The color of the foreground.
     **********************************************************************
     */
    public int getForeground()
    {
        return this.foreground;
    }

	public String getForegroundColorString()
	{
		// The same cache rule as the background string, cleared by setForeground.
		if (foregroundString == null) {
			foregroundString = WmiColorAttributeKey.createRGBStringFromColorIndex(foreground);
		}
		return foregroundString;
	}

    /**********************************************************************
     * Set the foreground color to be used by the font.
     *
     * @param color The desired foreground color.
     *
     * @see #getForeground
     **********************************************************************
     */
    public void setForeground(int color)
    {
        this.foreground = color;
        this.foregroundString = null;
    }

    /**********************************************************************
     * Debug output hook; does nothing for this attribute set.
     **********************************************************************
     */
    public void debugPrint()
    {
    }

	public boolean isCompatibleEditAttributeSet(WmiFontAttributeSet other) {
		// Compatibility here is plain equality.
		return this.equals(other);
	}

	public boolean equals(Object obj)
	{
		boolean equals = false;
		if (this == obj) {
			equals = true;
		}
		else if (obj instanceof WmiFontAttributeSet) {
			WmiFontAttributeSet attrs = (WmiFontAttributeSet)obj;
			// The cheap int fields are compared first; the names are compared only when all four
			// match.
			if (size == attrs.size &&
					foreground == attrs.foreground &&
					background == attrs.background &&
					extendedStyle == attrs.extendedStyle) {
				equals = true;

				if (fontStyleName != null) {
					equals = fontStyleName.equals(attrs.fontStyleName);
				}
				else {
					// if the other value also is null, our values are equal.
					equals = (attrs.fontStyleName == null);
				}

				if (equals && family != null) {
					equals = family.equals(attrs.family);
				}
			}
		}

		return equals;
	}

	/**********************************************************************
	 * Provide a hash code for the object based on the equals method.
	 **********************************************************************
	 */
	public int hashCode()
	{
		// Arbitrary multipliers to create skew between terms
		int i = extendedStyle * 29;

		// Null names add nothing. For a style of BOLD|ITALIC the starting value is 3 * 29 = 87
		// before the other fields are mixed in with XOR.
		if (fontStyleName != null) {
			i ^= fontStyleName.hashCode();
		}
		if (family != null) {
			i ^= family.hashCode();
		}
		i ^= background * 3;
		i ^= foreground * 5;
		i ^= size * 17;

		return i;
	}
    /**********************************************************************
     * Get the mapping from keys to the generic indexes in the super
     * class's attribute set.
     *
     * @return The mapping from keys to the generic indexes in the super
     *      class's attribute set.
     **********************************************************************
     */
    protected HashMap getKeyMap()
    {
        return keymap;
    }

	public WmiAttributeKey[] getKeys()
	{
		return ATTRIBUTE_KEYS;
	}

    /**********************************************************************
     * Set the key map to the value specified. this method should really
     * only be used by class that use the attribute map. It should not be
     * used to modify the value of class fields.
     *
     * @param map The new value of the static map fields.
     **********************************************************************
     */
    protected void setKeyMap(HashMap map)
    {
        // Writes the static field, so a map set through any instance is seen by all of them.
        keymap = map;
    }

    /**********************************************************************
     * Get the shared cache for this attribute set class.
     *
     * @return The static cache map.
     **********************************************************************
     */
    @Override
    public HashMap getCache()
    {
        // One map for the whole class, not per instance.
        return cache;
    }

    /**********************************************************************
     * Very shallow class used as a wrapper to get back and forth between the
     * integer bit flags and boolean attributes
     **********************************************************************
     */
    public static class FontStyleBitKey extends WmiBooleanAttributeKey
    {
        private int styleBit;
        public FontStyleBitKey(String name, int styleBit)
        {
            // A default of false matches PLAIN_STYLE, which has no bits set.
            super(name, false);
            this.styleBit = styleBit;
        }

        public boolean getBooleanValue(WmiAttributeSet set)
        {
            // The cast means these keys only work on a WmiFontAttributeSet; any other set throws
            // ClassCastException.
            return ((WmiFontAttributeSet)set).hasStyle(styleBit);
        }

        public void setBooleanValue(WmiAttributeSet set, boolean value)
        {
            ((WmiFontAttributeSet)set).setStyle(styleBit, value);
        }
    }

    /**
     * The string form comes from the set's cached color string, not from a fresh conversion.
     */
    public static class FontForegroundKey extends WmiColorAttributeKey
	{
		protected FontForegroundKey()
		{
			super(FOREGROUND, DEFAULT_FOREGROUND);
		}

		public String getStringValue(WmiAttributeSet set)
		{
			return ((WmiFontAttributeSet)set).getForegroundColorString();
		}

		public int getIntValue(WmiAttributeSet set)
		{
			return ((WmiFontAttributeSet)set).getForeground();
		}

		public void setIntValue(WmiAttributeSet set, int value)
		{
			((WmiFontAttributeSet)set).setForeground(value);
		}
	}

	public static class FontBackgroundKey extends WmiColorAttributeKey
	{
		protected FontBackgroundKey()
		{
			super(BACKGROUND, DEFAULT_BACKGROUND);
		}

		public String getStringValue(WmiAttributeSet set)
		{
			return ((WmiFontAttributeSet)set).getBackgroundColorString();
		}

		public int getIntValue(WmiAttributeSet set)
		{
			return ((WmiFontAttributeSet)set).getBackground();
		}

		public void setIntValue(WmiAttributeSet set, int value)
		{
			((WmiFontAttributeSet)set).setBackground(value);
		}
	}

	public static class FontStyleKey extends WmiStringAttributeKey
	{
		protected FontStyleKey()
		{
			// No default style name, matching the null fontStyleName of a new set.
			super(STYLE_NAME, null);
		}

		public String getStringValue(WmiAttributeSet set)
		{
			return ((WmiFontAttributeSet)set).getFontStyleName();
		}

		public void setStringValue(WmiAttributeSet set, String value)
		{
			((WmiFontAttributeSet)set).setFontStyleName(value);
		}
	}

    public static class FontFamilyKey extends WmiStringAttributeKey
    {
        protected FontFamilyKey()
        {
            // The default family is whatever the locale chose when the class loaded.
            super(FAMILY, DEFAULT_FAMILY);
        }

        public String getStringValue(WmiAttributeSet set)
        {
            return ((WmiFontAttributeSet)set).getFamily();
        }

        public void setStringValue(WmiAttributeSet set, String value)
        {
            ((WmiFontAttributeSet)set).setFamily(value);
        }
    }

    public static class FontSizeKey extends WmiIntAttributeKey
    {
        public FontSizeKey()
        {
            super(SIZE, DEFAULT_SIZE);
        }

        public int getIntValue(WmiAttributeSet set)
        {
            return ((WmiFontAttributeSet)set).getSize();
        }

        public void setIntValue(WmiAttributeSet set, int value)
        {
            ((WmiFontAttributeSet)set).setSize(value);
        }
    }

    /**********************************************************************
     * Exports this font attribute set as an mstyle tag.
     *
     * @return The string containing the mstyle tag.
     **********************************************************************
     */
    public String exportAsMStyleTag()
    {
        StringBuffer tagBuffer = new StringBuffer();

        tagBuffer.append("<mstyle ");
        tagBuffer.append("fontfamily = '" + this.family + "' ");
        tagBuffer.append("mathsize = '" + this.size + "' ");
        // new Color(int) takes the low 24 bits as RGB and ignores the top byte, so the packed
        // colors convert directly.
        tagBuffer.append("mathcolor = '#" +
            WmiColorAttributeKey.createRGBHexStringFromColor(new Color(this.foreground)) + "' ");
        tagBuffer.append("mathbackground = '#" +
            WmiColorAttributeKey.createRGBHexStringFromColor(new Color(this.background)) + "' ");

        String variant = "";
        // Bold and italic together become the single value bold-italic. With neither, no
        // mathvariant attribute is written and the tag ends with a space before '>'.
        if (this.isBold()) {
            if (this.isItalic()) {
                variant = "bold-italic";
            }
            else {
                variant = "bold";
            }
        }
        else if (this.isItalic()) {
            variant = "italic";
        }

        if (!variant.equals("")) {
            tagBuffer.append("mathvariant = '" + variant + "'");
        }
        tagBuffer.append(">");

        return tagBuffer.toString();
    }
}
