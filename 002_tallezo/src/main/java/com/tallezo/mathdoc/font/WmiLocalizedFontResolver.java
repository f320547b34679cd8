package com.tallezo.mathdoc.font;

import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.StringTools;

import java.awt.Font;

/**
 * Under an Asian display locale, text in that locale's script is drawn in a localized font
 * whatever font the document asks for. Text is cut into runs that are either all localized
 * characters or all other characters, and a localized run takes the localized font.
 */
public class WmiLocalizedFontResolver
{
    private static WmiLocalizedFontResolver instance = null;

    private WmiLocalizedFontResolver()
    {
    }

    /**
     * @return the resolver, or <code>null</code> when the display locale needs no localized fonts.
     */
    public static synchronized WmiLocalizedFontResolver getInstance()
    {
        if (!(RuntimeLocale.isJapanese() || RuntimeLocale.isKorean() || RuntimeLocale.isSimplifiedChinese()))
        {
            return null;
        }
        if (instance == null)
        {
            instance = new WmiLocalizedFontResolver();
        }
        return instance;
    }

    /**
     * @return the index of the first character that does not belong to the run the text starts
     * with, or -1 if the whole text is one run.
     */
    public int getContinuousRunIndex(String text)
    {
        if (text == null || text.length() == 0)
        {
            return -1;
        }
        boolean localized = StringTools.isCJKCharacter(text.charAt(0));
        for (int i = 1; i < text.length(); i++)
        {
            if (StringTools.isCJKCharacter(text.charAt(i)) != localized)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the localized font, in the style and size of <code>font</code>, if the text
     * starts with a localized character; otherwise <code>font</code> itself.
     */
    public Font mapFont(Font font, String text)
    {
        if (text == null || text.length() == 0 || !StringTools.isCJKCharacter(text.charAt(0)))
        {
            return font;
        }
        String family = WmiFontResolver.getCJKFontForText(text.substring(0, getRunEnd(text)));
        if (family.equals(font.getFamily()))
        {
            return font;
        }
        return new Font(family, font.getStyle(), font.getSize()).deriveFont(font.getSize2D());
    }

    private int getRunEnd(String text)
    {
        int end = getContinuousRunIndex(text);
        return end < 0 ? text.length() : end;
    }
}
