package com.tallezo.util;

import java.awt.Font;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

/**
 * The {@code FontSwingTools} class provides helper methods for choosing
 * a font that can show Japanese text in Swing components.
 */
public class FontSwingTools {

    /**
     * The size of the Japanese UI font.
     */
    private static final int JAPANESE_UI_FONT_SIZE = 12;

    /**
     * The Japanese font for the UI. This font is used when we need to switch
     * from our default font, such as adding a JButton with Japanese text.
     */
    protected final static Font JAPANESE_UI_FONT = new Font(
    	MapleFontLoader.mapFontFamilyName(FontTools.JAPANESE_UI_FONT_NAME),
        Font.PLAIN, 
        JAPANESE_UI_FONT_SIZE);

    /**
     * Sets the Japanese UI font on a button or label whose text is Japanese,
     * when not running on a Mac, the Japanese locale support is active and
     * the default locale is not Japanese.
     *
     * @param component the {@code JComponent} to consider
     */
    public static void setLocalizedFont(final JComponent component) {
		if (!RuntimePlatform.isMac() && RuntimeLocale.isJapanese()) {
            final Locale locale = Locale.getDefault();
	        // The comparison is exact equality, so only ja_JP and plain ja count as the Japanese
	        // default. A Japanese locale with another country or a variant still gets the font
	        // switch.
	        if (!locale.equals(Locale.JAPAN) && !locale.equals(Locale.JAPANESE)) {
				String text = null;
				// Only buttons and labels are inspected; every other component keeps its font.
				if (component instanceof javax.swing.AbstractButton) {
					AbstractButton button = (AbstractButton) component;
					text = button.getText();
				} else if (component instanceof javax.swing.JLabel) {
					JLabel label = (JLabel) component;
					text = label.getText();
				}
				if (text != null && StringToolsJapanese.isJapaneseText(text)) {
					// The same shared Font instance is set on every matching component.
					component.setFont(JAPANESE_UI_FONT);
				}
			}
		}
	}


	/**
	 * Sets the Japanese UI font on a titled border whose title is Japanese,
	 * when not running on a Mac, the Japanese locale support is active and
	 * the default locale is not Japanese.
	 *
	 * @param border the {@code TitleBorder} to consider
	 */
	public static void setLocalizedFont(TitledBorder border) {
		if (!RuntimePlatform.isMac() && RuntimeLocale.isJapanese()) {
			final Locale locale = Locale.getDefault();
			if (!locale.equals(Locale.JAPAN) && !locale.equals(Locale.JAPANESE)) {
				if (StringToolsJapanese.isJapaneseText(border.getTitle())) {
					// The border's title font is switched only under the same platform and locale
					// conditions as the component version above.
					border.setTitleFont( JAPANESE_UI_FONT );
				}
			}
		}
	}

}
