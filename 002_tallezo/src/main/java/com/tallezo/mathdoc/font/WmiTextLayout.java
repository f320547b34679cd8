package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathGlyphModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.math.WmiMathGlyphView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class represents a sequence of glyph vectors
 * to allow a single layout to contain text with mixed
 * fonts.
 */
public class WmiTextLayout
{
    private Font font;
    private GlyphVector glyphs;
    private WmiTextLayout next = null;
    private String contents;
    private FontRenderContext frc = null;
    /**
     * Character count from this segment to the end of the chain.
     */
    private int contentsLengthFromThisToEnd;
    /**
     * Width from this segment to the end, including the kerning of later segments.
     */
    private int widthFromThisToEnd;
    private short baseline;
    private short height;
    private short preKernAdjust;
    private short postKernAdjust;
    private boolean layoutChainContainsTabs = false;
    /**
     * -1 until setHorizontalOffset runs; it anchors tab stops.
     */
    private int horizontalOffset = -1;
    /**
     * 0 means no mglyph color.
     */
    private int mglyphColor = 0;
    /**
     * Font size in points at or below which minus signs turn anti-aliasing off.
     */
    private static final float ANTIALIAS_THRESHOLD = 16;

    /**
     * Instances come only from the createTextLayout factories and from splitLayout.
     */
    private WmiTextLayout()
    {
    }


    /**
     * Creates a new text layout chain based on the character provided.
     *
     * @param contents the character to be rendered.
     * @param font the preferred rendering font.
     * @param document a reference to the enclosing document.  If this is <code>null</code>, a
     *           screen context is used.
     *
     * @return A layout chain based on the input contents.
     */
    public static WmiTextLayout createTextLayout(char contents, Font font, WmiMathDocumentView document)
    {
        return createTextLayout(Character.toString(contents), font, document, true, 0);
    }


    public static WmiTextLayout createTextLayout(char contents, Font font, WmiMathDocumentView document, boolean isMathLayout)
    {
        return createTextLayout(Character.toString(contents), font, document, isMathLayout, 0);
    }


    /**
     * Creates a new text layout chain based on the text provided.  This text layout chain
     * will break a single string of text into possibly many glyph vectors based on the
     * fonts to which individual characters will be mapped.
     *
     * @param contents the string to be rendered.
     * @param font the preferred rendering font.
     * @param document a reference to the enclosing document.  If this is <code>null</code>, a
     *           screen context is used.
     *
     * @return A layout chain based on the input contents.
     */
    public static WmiTextLayout createTextLayout(String contents, Font font, WmiMathDocumentView document)
    {
        return createTextLayout(contents, font, document, true, 0);
    }


    /**
     * Creates a new text layout chain based on the text provided.  This text layout chain
     * will break a single string of text into possibly many glyph vectors based on the
     * fonts to which individual characters will be mapped.
     *
     * @param contents the string to be rendered.
     * @param font the preferred rendering font.
     * @param document a reference to the enclosing document.  If this is <code>null</code>, a
     *           screen context is used.
     *
     * @return A layout chain based on the input contents.
     */
    public static WmiTextLayout createTextLayout(String contents, Font font, WmiMathDocumentView document, boolean isMathLayout)
    {
        return createTextLayout(contents, font, document, isMathLayout, 0);
    }


    /**
     * Creates a new text layout chain based on the text provided.  This text layout chain
     * will break a single string of text into possibly many glyph vectors based on the
     * fonts to which individual characters will be mapped.
     *
     * @param contents the string to be rendered.
     * @param font the preferred rendering font.
     * @param document a reference to the enclosing document.  If this is <code>null</code>, a
     *           screen context is used.
     * @param isMathLayout
     *
     * @return A layout chain based on the input contents.
     */
    public static WmiTextLayout createTextLayout(String contents, Font font, WmiMathDocumentView document, boolean isMathLayout, int calculatedWidth)
    {
        WmiTextLayout textLayout = new WmiTextLayout();
        WmiTextLayout currentLayout = textLayout;

        int resolvedCharIndex = updateNewLayout(currentLayout, contents, font, document, isMathLayout, calculatedWidth);

        boolean isMathEntity = (contents != null && contents.length() > 0 && WmiMathEntityNameMapper.isMathEntity(contents.charAt(0)));

        LinkedList layoutStack = null;
        // contents must be non-null; updateNewLayout already reads its length.
        while (contents.length() > 0)
        {
            resolvedCharIndex = currentLayout.checkForTabs(currentLayout.contents, resolvedCharIndex);
            // A positive index splits the text there: the characters before it share this
            // segment's font, or end before a tab, and the rest goes to a new segment.
            if (resolvedCharIndex != 0 && isMathEntity == false)
            {
                    // -1 means this segment needs no further split: either the whole remainder
                    // displays in this font or it is one run of tabs.
                    if (resolvedCharIndex < 0)
                    {
                        // Tabs take up the remainder of the text.
                        if (!startsWithTab(contents))
                        {
                            currentLayout.glyphs = new WmiSharedGlyphVector(currentLayout.font, contents, currentLayout.frc);
                        }
                        else
                        {
                            currentLayout.contents = contents;
                        }
                        break;
                    }

                    currentLayout.glyphs =
                        new WmiSharedGlyphVector(currentLayout.font, contents.substring(0, resolvedCharIndex), currentLayout.frc);

                    currentLayout.contents = contents.substring(0, resolvedCharIndex);
                    contents = contents.substring(resolvedCharIndex);
            }
            else
            {
                // First character needs its own font (or is a math entity), so render it using the resolved font
                resolveFontAtFirstChar(currentLayout, isMathEntity);
                // A lone leftover character is now fully resolved, so no empty segment is added
                // after it.
                if (contents.length() == 1)
                {
                    break;
                }
                contents = contents.substring(1);
            }
            // The stack is created only once a second segment exists. The head is pushed first and
            // each new tail goes in front, so iteration runs from tail to head.
            if (layoutStack == null)
            {
                layoutStack = new LinkedList();
                layoutStack.addFirst(currentLayout);
            }
            currentLayout.next = new WmiTextLayout();

            currentLayout = currentLayout.next;
            layoutStack.addFirst(currentLayout);
            
            // Later segments start with width 0; calculateMetrics replaces every width before the
            // chain is returned.
            resolvedCharIndex = updateNewLayout(currentLayout, contents, font, document, isMathLayout, 0);
            isMathEntity = (contents != null && contents.length() > 0 && WmiMathEntityNameMapper.isMathEntity(contents.charAt(0)));
        }

        // Reached for empty input and for an all-tab run. Such a run keeps its contents and gets
        // glyphs here from the caller's font and the head's render context.
        if (currentLayout.glyphs == null)
        {
            currentLayout.glyphs =
                new WmiSharedGlyphVector(font, contents, textLayout.frc);
        }

        // Done building chain.  Now calculate metrics working backwards from end of chain
        if (layoutStack != null)
        {
            // Going tail first means each segment's successor is already measured, though
            // calculateMetrics also recurses through next itself.
            for(Iterator iter = layoutStack.iterator();iter.hasNext(); )
            {
                currentLayout = (WmiTextLayout)iter.next();
                calculateMetrics(currentLayout);
            }
            return textLayout;
        }

        calculateMetrics(textLayout);
        return textLayout;
    }

    /**
     * Creates a new text layout chain for a math token, including any glyphs embedded in it.
     */
    public static WmiTextLayout createTextLayout(WmiAbstractMathTokenModel token, Font font, WmiMathDocumentView document, boolean isMathLayout)  throws WmiNoReadAccessException
    {
        int currentPosition = 0;
        int nextPosition = 0;
        WmiTextLayout textLayout = new WmiTextLayout();
        WmiTextLayout currentLayout = textLayout;
        ArrayList glyphIndices = token.getGlyphIndices();
        String text = token.getText();
        LinkedList layoutStack = null;
        // The loop runs once more than there are glyphs so the text after the last glyph is also
        // laid out. With indices [2, 5] on "abcdef" the runs are "ab", glyph, "cde", glyph, "f".
        // The indices must ascend and lie within the text, or substring throws.
        for (int i=0; i<glyphIndices.size()+1; i++)
        {
            nextPosition = text.length();
            if(i < glyphIndices.size())
                nextPosition = ((Integer)glyphIndices.get(i)).intValue();
            String contents = text.substring(currentPosition, nextPosition);

            /*
             * build up layouts using the contents of glyph indicies
             */
            int resolvedCharIndex = updateNewLayout(currentLayout, contents, font, document, isMathLayout, 0);

            if (layoutStack == null)
            {
                layoutStack = new LinkedList();
            }
            // Only text-run layouts are pushed. Glyph layouts between them are measured through
            // calculateMetrics recursing along next.
            layoutStack.addFirst(currentLayout);

            boolean isMathEntity = (contents != null && contents.length() > 0 && WmiMathEntityNameMapper.isMathEntity(contents.charAt(0)));
            
            folding:
            while (contents.length() > 0)
            {
                resolvedCharIndex = currentLayout.checkForTabs(currentLayout.contents, resolvedCharIndex);
                if (resolvedCharIndex != 0 && isMathEntity == false)
                {
                    if (resolvedCharIndex >= 0)
                    {

                        currentLayout.glyphs =
                            new WmiSharedGlyphVector(currentLayout.font, contents.substring(0, resolvedCharIndex), currentLayout.frc);

                        currentLayout.contents = contents.substring(0, resolvedCharIndex);
                        contents = contents.substring(resolvedCharIndex);
                        currentLayout.next = new WmiTextLayout();
                        currentLayout = currentLayout.next;
                        layoutStack.addFirst(currentLayout);
                        resolvedCharIndex = updateNewLayout(currentLayout, contents, font, document, isMathLayout, 0);
                        isMathEntity = (contents.length() > 0 && WmiMathEntityNameMapper.isMathEntity(contents.charAt(0)));
                        continue;
                    }

                    // Tabs take up the remainder of the text.
                    if (!startsWithTab(contents))
                    {
                        currentLayout.glyphs = new WmiSharedGlyphVector(currentLayout.font, contents, currentLayout.frc);
                    }
                    else
                    {
                        currentLayout.contents = contents;
                    }
                    break;
                }

                // First character needs its own font (or is a math entity), so render it using the resolved font
                resolveFontAtFirstChar(currentLayout, isMathEntity);
                if (contents.length() == 1)
                {
                    break;
                }
                contents = contents.substring(1);
                currentLayout.next = new WmiTextLayout();
                currentLayout = currentLayout.next;
                layoutStack.addFirst(currentLayout);
                resolvedCharIndex = updateNewLayout(currentLayout, contents, font, document, isMathLayout, 0);
                isMathEntity = (contents.length() > 0 && WmiMathEntityNameMapper.isMathEntity(contents.charAt(0)));
                continue folding;
            }

            if (currentLayout.glyphs == null)
            {
                currentLayout.glyphs =
                    new WmiSharedGlyphVector(font, contents, textLayout.frc);
            }
            /*
             * handle glyph case
             */
            if(i < glyphIndices.size())
            {
                currentLayout.next = new WmiTextLayout();
                currentLayout = currentLayout.next;

                // font family and glyph index are both needed to construct the glyph,
                // so they are read from the model.
                WmiMathGlyphModel glyph = token.getGlyph(i);
                WmiMathGlyphModel.WmiMathGlyphAttributeSet attrs = (WmiMathGlyphModel.WmiMathGlyphAttributeSet)glyph.getAttributesForRead();
                String fontName = attrs.getFontFamily();
                // The document must be non-null whenever the token has glyphs. The size scales
                // with zoom in integer arithmetic: zoom 150 on a size of 13 gives 1950/100 = 19.
                Font f = new Font(fontName, Font.PLAIN, document.getZoomFactor()*WmiMathGlyphView.DEFAULT_FONT_SIZE/100);
                // The single blank makes the glyph count as one character for length, caret and
                // hit testing.
                updateNewLayout(currentLayout, " " /*preset with blank value for contents*/, f, document, isMathLayout, 0);
                int indices[] = new int[1];
                indices[0] = attrs.getIndex();
                currentLayout.glyphs = f.createGlyphVector(currentLayout.frc,indices);
                GlyphMetrics metrics = currentLayout.getGlyphs().getGlyphMetrics(0);
                // An empty font name or a glyph with no width means the glyph cannot be shown, so
                // the alt text is used. It is drawn in the token's font while the layout font
                // stays f; getMappedFont reports the glyph vector's font, so it returns the
                // token's font.
                if(f.getName().equals("") || metrics.getBounds2D().getWidth()<=0) //if font doesn't exist, use alt
                {
                    updateNewLayout(currentLayout, attrs.getAlt(), f, document, isMathLayout, 0);
                    currentLayout.glyphs = new WmiSharedGlyphVector(font, attrs.getAlt(), textLayout.frc);
                }
                // Applied only while drawing this segment; 0 keeps the graphics color.
                currentLayout.mglyphColor = attrs.getForeground();

                // This empty layout is filled by the next iteration with the text after the glyph,
                // which may be an empty string.
                currentLayout.next = new WmiTextLayout(); //create layout for the text following the glyph
                currentLayout = currentLayout.next;
            }
            currentPosition = nextPosition;
        }
        // Done building chain.  Now calculate metrics working backwards from end of chain
        if (layoutStack != null)
        {
            for(Iterator iter = layoutStack.iterator();iter.hasNext(); )
            {
                currentLayout = (WmiTextLayout)iter.next();
                calculateMetrics(currentLayout);
            }
            return textLayout;
        }

        calculateMetrics(textLayout);
        return textLayout;
    }

 
    /**
     * Splits this layout at <code>startIndex</code> and removes <code>length</code> characters.
     * This layout becomes the head portion of the split and the rest is returned.
     * 
     * @param startIndex
     * @param length
     * @return
     */
    public WmiTextLayout splitLayout(int startIndex, int length)
    {
        WmiTextLayout splitLayout = null;

        int currentSegmentSize = contents.length();
        WmiTextLayout currenActiveLayout = this;

        // A start index equal to a segment's length moves to index 0 of the next segment. If the
        // index lies past the whole chain, null is returned and nothing changes.
        while ( (currenActiveLayout != null) && (startIndex >= currentSegmentSize))
        {
            currenActiveLayout = currenActiveLayout.getNext();
            if (currenActiveLayout != null)
            {
                startIndex -= currentSegmentSize;
                if (currenActiveLayout.contents != null)
                {
                    currentSegmentSize = currenActiveLayout.contents.length();
                }
            }
        }

        if (currenActiveLayout != null)
        {
            splitLayout = new WmiTextLayout();

            // The removal never crosses the segment end. For segment "abcd", start 2 and length 5,
            // length becomes 2, this segment keeps "ab" and the split gets "".
            if (startIndex + length > currentSegmentSize)
            {
                length = currentSegmentSize - startIndex;
            }

            // Copy out the split properties...
            splitLayout.contents = currenActiveLayout.contents.substring(startIndex+length);
            // Remove the split text from this layout.
            currenActiveLayout.contents = currenActiveLayout.contents.substring(0, startIndex);
            splitLayout.font = currenActiveLayout.font;
            splitLayout.frc = currenActiveLayout.frc;

            GlyphVector glyphs = currenActiveLayout.getGlyphs();
            if (glyphs instanceof WmiSharedGlyphVector)
            {
                splitLayout.glyphs =
                    ((WmiSharedGlyphVector)glyphs).splitVector(startIndex, length);
            }
            else{
                splitLayout.glyphs =
                    new WmiSharedGlyphVector(splitLayout.font, splitLayout.contents, splitLayout.frc);
            }

            // Finally hook up the chain.
            splitLayout.next = currenActiveLayout.next;
            // From here on this chain ends at the split segment; the segments after it belong to
            // the returned chain.
            currenActiveLayout.next = null;

            // Offsets restart at 0 because the returned chain is measured from its own start, and
            // tab widths depend on the offset.
            int offset = 0;
            WmiTextLayout splitIter = splitLayout;
            while (splitIter != null)
            {
                if (splitIter.containsTabs())
                {
                    splitIter.setHorizontalOffset(offset);
                }
                offset += splitIter.getSegmentWidth();
                splitIter = splitIter.getNext();
            }

            // Both chains are remeasured because widthFromThisToEnd still summed the tail as it
            // was before the cut.
            calculateMetrics(splitLayout);
            calculateMetrics(this);
            updateContentLength(currenActiveLayout);
            updateContentLength(splitLayout);
            updateContentLength(this);
        }

        return splitLayout;
    }

    
    /**
     * Needs non-null contents in every segment. The first pass totals the chain and the second
     * stores suffix sums: segments "ab" and "cde" get 5 and 3.
     */
    private static void updateContentLength(WmiTextLayout start)
    {
        WmiTextLayout pos = start;
        int length = 0;

        while (pos != null)
        {
            length += pos.contents.length();
            pos = pos.getNext();
        }

        pos = start;

        while (pos != null)
        {
            pos.contentsLengthFromThisToEnd = length;
            length -= pos.contents.length();
            pos = pos.getNext();
        }
    }


    /**
     * Sets up a segment for the given text and returns the index of the first character that needs
     * a different segment, or -1 if none does.
     */
    private static int updateNewLayout(WmiTextLayout currentLayout, String contents, Font font, WmiMathDocumentView document, boolean isMathLayout, int calculatedWidth)
    {
        int resolvedCharIndex = -1;
        currentLayout.contentsLengthFromThisToEnd = contents.length();
        currentLayout.font = font;
        currentLayout.widthFromThisToEnd = calculatedWidth;

        // Forced mapping applies only to math layouts; -1 means no forced split.
        int forcedIndex = isMathLayout ? FontIndexer.getForceMappingIndex(contents) : -1;

        // check for the first character that needs mapping
        // query about the text in its proper context (if possible)
        if (forcedIndex == -1)
        {
            resolvedCharIndex = WmiFontResolver.canDisplayUpTo(font, contents);
        }
        else
        {
            resolvedCharIndex = WmiFontResolver.canDisplayUpTo(font, contents.substring(0, forcedIndex));
        }

        // The earlier split point wins. With forced index 3, a prefix result of -1 gives 3 and a
        // result of 1 stays 1.
        if (forcedIndex >= 0 && (forcedIndex < resolvedCharIndex || resolvedCharIndex < 0) )
        {
            resolvedCharIndex = forcedIndex;
        }

        // the specified font has been overridden by the localized fonts.  Workout
        // the first character that needs a localized font and make that the change point
        WmiLocalizedFontResolver lfr = WmiLocalizedFontResolver.getInstance();
        if (lfr != null)
        {
            int continuousMapUntil = lfr.getContinuousRunIndex(contents);
            currentLayout.font = lfr.mapFont(currentLayout.font, contents);
            // The localized run limit also wins when earlier; -1 from either side means no limit.
            if (continuousMapUntil != -1 && (resolvedCharIndex == -1 || continuousMapUntil < resolvedCharIndex))
            {
                resolvedCharIndex = continuousMapUntil;
            }
        }

        if (document != null && document.isPrintView())
        {
            currentLayout.frc = WmiFontMetrics.getPrintContext();
        }
        else
        {
            currentLayout.frc = WmiFontMetrics.getScreenContext();

            // If the font is set to AA and it is a small font and contains a minus sign, turn off AA.
            if (!RuntimePlatform.isMac() && contents != null && currentLayout.frc.isAntiAliased())
            {
                // check the font size
                if (currentLayout.getFont().getSize2D() <= ANTIALIAS_THRESHOLD)
                {
                    // check if we contain a minus sign.
                    // The code point comparison is correct here.  We are looking for a minus sign.
                    if (contents.indexOf('\u2212') >= 0)
                    {
                        currentLayout.frc = new FontRenderContext(currentLayout.frc.getTransform(), false, true);
                    }
                }
            }
        }
        // Stored last; checkForTabs and resolveFontAtFirstChar read the segment's contents
        // afterwards.
        currentLayout.contents = contents;
        return resolvedCharIndex;
    }


    /**
     * Recurses along next, so measuring any segment measures every segment after it.
     */
    private static void calculateMetrics(WmiTextLayout currentLayout)
    {
        currentLayout.widthFromThisToEnd = currentLayout.getSegmentWidth();
        WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(currentLayout.getMappedFont(0));
        // baseline is ascent plus leading, height adds the descent
        currentLayout.baseline = (short)(metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, currentLayout.frc) +
                                         metrics.getFontProperty(WmiFontMetrics.LINE_LEADER, currentLayout.frc));
        currentLayout.height =
            (short)(currentLayout.baseline + metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, currentLayout.frc));
        if (currentLayout.next != null)
        {
            calculateMetrics(currentLayout.next);
            // next.getWidth already includes the next segment's kerning and everything beyond it.
            // A 10-wide segment followed by a 20-wide chain with pre-kern 2 totals 32.
            currentLayout.widthFromThisToEnd += currentLayout.next.getWidth();
        }
    }


    /**
     * Shrinks the segment to its first character, drawn in a font chosen for that character. CJK
     * characters that are not math entities use a CJK font; on Mac an existing Hiragino Mincho Pro
     * family is kept.
     */
    private static void resolveFontAtFirstChar(WmiTextLayout currentLayout, boolean isMathEntity)
    {
        Font sfont = currentLayout.font;
        String mappedLocalizedFont = null;
        char c = currentLayout.contents.charAt(0);
        if (!isMathEntity && StringTools.isCJKCharacter(c))
        {
            if (RuntimePlatform.isMac() &&
                currentLayout.font.getFamily().equals("Hiragino Mincho Pro"))
            {
                mappedLocalizedFont = "Hiragino Mincho Pro";
            }
            else
            {
                mappedLocalizedFont = WmiFontResolver.getCJKFontForText(currentLayout.contents);
            }
        }

        if (mappedLocalizedFont != null)
        {
            sfont = new Font(mappedLocalizedFont, currentLayout.font.getStyle(), 
                    currentLayout.font.getSize());
        }
        else
        {
            sfont = WmiFontResolver.getFontForCharacter(currentLayout.contents, currentLayout.font);
        }
        // The character may be replaced for the chosen font. The replacement is stored as
        // contents, so drawing and metrics use it.
        c = WmiFontResolver.mapCharacterForFont(c, sfont);
        String tempContents = Character.toString(c);
        currentLayout.glyphs = new WmiSharedGlyphVector(sfont, tempContents, currentLayout.frc);
        currentLayout.contents = tempContents;
        currentLayout.font = sfont;
    }


    /**
     * Checks if the string starts with a tab character.
     * @param contents the string to check
     * @return <code>true</code> if the first character of the string is a tab.
     */
    private static boolean startsWithTab(String contents)
    {
        if (contents == null || contents.length() <= 0)
        {
            return false;
        }
        boolean retValue = false;
        if (contents.charAt(0) == '\t')
        {
            retValue = true;
        }
        return retValue;
    }
    
    /**
     * For text starting with tabs, returns the index of the first non-tab, or -1 if all are tabs:
     * "\t\tab" gives 2. Otherwise a tab anywhere replaces the passed index with the tab's position
     * ("ab\tc" gives 2); without a tab the passed index is returned unchanged.
     */
    private int checkForTabs(String contents, int resolvedCharIndex)
    {
        // If this layout doesn't start with a tab then just look for a tab anywhere in the string.
        if (startsWithTab(contents))
        {
            // need to check for all consecutive tabs.
            resolvedCharIndex = -1;
            for (int i=1; i<contents.length(); i++)
            {
                if (contents.charAt(i) != '\t')
                {
                    resolvedCharIndex = i;
                    break;
                }
            }
            // The flag is set on this segment only, which is why splitLayout checks each segment.
            layoutChainContainsTabs = true;
            return resolvedCharIndex;
        }

        int index = contents.indexOf('\t');
        if (index >= 0)
        {
            resolvedCharIndex = index;
            layoutChainContainsTabs = true;
        }
        return resolvedCharIndex;
    }


    /**
     * @return <code>true</code> if this is a tab layout.
     */
    private boolean isTabLayout()
    {
        // We just check the first character
        return startsWithTab(contents);
    }

    
    /**
     * @return <code>true</code> if any layout in the chain contains a tab.
     */
    public boolean containsTabs()
    {
        return layoutChainContainsTabs;
    }


    /**
     * Sets the horizontal offset to use for this layout and any other sublayouts.
     * @param offset
     */
    public void setHorizontalOffset(int offset)
    {
        // Each segment's own offset is set before its width is read, because a tab segment's width
        // depends on it.
        horizontalOffset = offset;
        if (next != null)
        {
            next.setHorizontalOffset(offset+getSegmentWidth());
        }
    }

    /**
     * Returns the width of each tab.
     * @return the tab width.
     */
    public int getTabWidth()
    {
        // Fixed in layout units, independent of font and zoom.
        return 72;
    }


    /**
     * Calculates the tab offset for the given tab count relative to the tab position
     * in the current horizontalOffset.
     * @param count
     * @return an integer representing the tab's width
     */
    private int getWidthOfTabCount(int count)
    {
        if (count == 0)
        {
            return 0;
        }

        int tabWidth = getTabWidth();
        // The first tab reaches the next stop and each further tab adds a full stop. At offset 100
        // the first tab is 72 - 28 = 44, and three tabs give 144 + 44 = 188.
        int offsetToNextTab = tabWidth - (horizontalOffset % tabWidth);
        return (count-1)*tabWidth + offsetToNextTab;
    }


    /**
     * With empty contents the earlier kerning values are left in place.
     */
    public void applyKerningAdjustment(boolean preKernAdjusted, boolean postKernAdjusted)
    {
        if (contents.length() > 0)
        {
            this.preKernAdjust = (preKernAdjusted ? computePreKernAdjustment() : 0 );
            this.postKernAdjust = (postKernAdjusted ? computePostKernAdjustment() : 0);
        }        
    }
    
    
    public short computePreKernAdjustment()
    {
        int pos = 0;

        short adjustment = 0;
        if (contents.length() > 0)
        {
            Font adjustedFont = getMappedFont(pos);
            char ch = getMappedCharacter(pos);
            WmiFontMetrics adjustedMetrics = WmiFontResolver.getFontMetrics(adjustedFont);
            adjustment =
                (short)Math.round(adjustedMetrics.getCharacterProperty(WmiFontMetrics.CHARACTER_PREKERN,
                                                                       ch, frc));
        }
        return adjustment;
    }


    public short computePostKernAdjustment()
    {
        short adjustment = 0;
        if (contents.length() > 0)
        {
            int pos = contents.length()-1;
            Font adjustedFont = getMappedFont(pos);
            char ch = getMappedCharacter(pos);
            WmiFontMetrics adjustedMetrics = WmiFontResolver.getFontMetrics(adjustedFont);
            adjustment =
                (short)Math.round(adjustedMetrics.getCharacterProperty(WmiFontMetrics.CHARACTER_POSTKERN,
                                                                       ch, frc));
        }
        return adjustment;
    }


    /**
     * Computes the amount of space above the layout chain, which is the
     * height of the tallest character in the sequence subtracted by the
     * ascent leading of the tallest font used by the sequence.
     * @return
     */
    public int computeSpaceAbove()
    {
        int maxCharAscent = 0;
        int maxFontAscent = 0;
        Font f = null;
        WmiFontMetrics m = null;
        // Metrics are fetched only for non-empty segments and are carried over across empty ones.
        // The result can be negative when a character rises above the font ascent.
        for (WmiTextLayout current = this; current != null; current = current.getNext())
        {
            String str = current.contents;
            int size = str != null ? str.length() : 0;
            if (size > 0)
            {
                f = current.getMappedFont(0);
                m = WmiFontResolver.getFontMetrics(f);
            }
            for (int i = 0; i < size; i++)
            {
                int charAscent = Math.round(m.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                        str.charAt(i), frc));
                if (charAscent > maxCharAscent)
                {
                    maxCharAscent = charAscent;
                }
            }
            int fontAscent = m != null ? m.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT,frc) : 0;
            if (fontAscent > maxFontAscent)
                maxFontAscent = fontAscent;
        }

        return maxFontAscent - maxCharAscent;
    }

    /**
     * Computes the amount of space below the layout chain, which is the
     * depth of the deepest character in the sequence subtracted by the
     * descent leading of the tallest font used by the sequence.
     * @return
     */
    public int computeSpaceBelow()
    {
        int maxCharDescent = 0;
        int maxFontDescent = 0;
        Font f = null;
        WmiFontMetrics m = null;
        for (WmiTextLayout current = this; current != null; current = current.getNext())
        {
            String str = current.contents;
            int size = str != null ? str.length() : 0;
            if (size > 0)
            {
                f = current.getMappedFont(0);
                m = WmiFontResolver.getFontMetrics(f);
            }
            
            for (int i = 0; i < size; i++)
            {
                int charDescent = m.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,
                        str.charAt(i), frc);
                if (charDescent > maxCharDescent)
                {
                    maxCharDescent = charDescent;
                }
            }
            
            int fontDescent = m != null ? m.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT) : 0;
            if (fontDescent > maxFontDescent)
            {
                maxFontDescent = fontDescent;
            }
        }
        
        return maxFontDescent - maxCharDescent;
    }

    
    public void draw(Graphics g, int x, int y)
    {
        draw(g, x, y, preKernAdjust);
    }

    /**
     * Only the head is shifted by the adjustment. Post-kerning is never drawn, though getWidth
     * counts it.
     */
    public void draw(Graphics g, int x, int y, int adjustment)
    {
        WmiTextLayout layout = next;
        drawThis(g, x, y, adjustment);
        x = x + adjustment + getSegmentWidth();
        while (layout != null)
        {
            layout.drawThis(g, x, y, 0);
            x += layout.getSegmentWidth();
            layout = layout.getNext();
        }
    }


    private void drawThis(Graphics g, int x, int y, int adjustment)
    {
        // The shared vector is replaced for good by a real one, so later width and caret queries
        // read positions from the real vector.
        if (glyphs instanceof WmiSharedGlyphVector)
        {
            // This is a shared chunk of rendered glyphs.  Need to get a real glyph vector
            // back.
            glyphs = glyphs.getFont().createGlyphVector(frc, contents);
        }
        Color colorToUse = g.getColor();
        // 0 means no glyph color. Pure black also stores as 0 and therefore draws in the current
        // color.
        if(mglyphColor !=0) g.setColor(new Color(mglyphColor));
        ((Graphics2D)g).drawGlyphVector(glyphs, x+adjustment, y);
        if(mglyphColor !=0)
            g.setColor(colorToUse);
    }


    /**
     * Returns the glyph vector's font, which can differ from the font field, as on the alt-glyph
     * path. A position equal to a segment's length stays in that segment.
     */
    public Font getMappedFont(int position)
    {
        Font f = null;
        int currentSegmentSize = contents.length();
        WmiTextLayout currenActiveLayout = this;

        while (currenActiveLayout != null && position > currentSegmentSize)
        {
            currenActiveLayout = currenActiveLayout.getNext();
            position -= currentSegmentSize;
            if (currenActiveLayout != null)
            {
                currentSegmentSize = currenActiveLayout.contents.length();
            }
        }

        if (currenActiveLayout != null)
        {
            f = (currenActiveLayout).getGlyphs().getFont();
        }

        return f;
    }


    public char getMappedCharacter(int position)
    {
        // Stays 0xffff only when the walk runs off the end of the chain.
        char ch = (char)0xffff;

        int currentSegmentSize = contents.length();
        WmiTextLayout currenActiveLayout = this;

        while (currenActiveLayout != null && position > currentSegmentSize)
        {
            currenActiveLayout = currenActiveLayout.getNext();
            position -= currentSegmentSize;
            currentSegmentSize = currenActiveLayout.contents.length();
        }

        if (currenActiveLayout != null)
        {
            ch = currenActiveLayout.getContents().charAt(position);
        }

        return ch;
    }


    public void drawAsString(Graphics g, int x, int y)
    {
        drawAsString(g, x, y, preKernAdjust);
    }


    public void drawAsString(Graphics g, int x, int y, int adjustment)
    {
        drawThisAsString(g, x, y, adjustment);
        WmiTextLayout layout = next;
        x += getSegmentWidth() + adjustment;
        while (layout != null)
        {
            layout.drawThisAsString(g, x, y, 0);
            x += layout.getSegmentWidth();
            layout = layout.getNext();
        }
    }


    private void drawThisAsString(Graphics g, int x, int y, int adjustment)
    {
        Font saveFont = g.getFont();
        g.setFont(getMappedFont(0));
        g.drawString(contents, x+adjustment, y);
        g.setFont(saveFont);
    }


    public int getBaseline()
    {
        return baseline;
    }


    /**
     * Returns the horizontal caret position for the given character index.
     *
     * @return the caret offset from the start of the layout chain.
     */
    public int getCaretPosition(int index, boolean left)
    {
        return getCaretPositionFromHead(this, index, left);
    }

    
    /**
     * Computes the caret position based on a character index and whether the caret is
     * in front of or after the character, starting from the head of the layout chain.
     * @param index
     * @param left
     * @return
     */
    private static int getCaretPositionFromHead(WmiTextLayout head, int index, boolean left)
    {
        // A caret on the right of a character sits before the next one. A boundary index belongs
        // to the earlier segment, and an index past the end gives the last segment's full width.
        if (left == false)
        {
            index++;
        }
        int offset = 0;
        WmiTextLayout layout = head;
        boolean done = (layout == null);
        while (done == false)
        {
            offset += layout.getPreKernAdjust();

            int currentSegmentSize = layout.contents.length();
            // A negative index yields only the first segment's pre-kerning.
            if (index < 0)
            {
                done = true;
            }
            else if (index <= currentSegmentSize)
            {
                done = true;
                if (layout.isTabLayout())
                {
                    offset += layout.getWidthOfTabCount(index);
                }
                else{
                    offset += getHorizontalOffset(index, layout.getGlyphs());
                }
            }
            else if (layout.getNext() != null)
            {
                offset += layout.getSegmentWidth();
                index -= currentSegmentSize;
                layout = layout.getNext();
            }
            else
            {
                done = true;
                offset += layout.getWidth();
            }
        }
        return offset;
    }

    /**
     * The offset is truncated to an int.
     */
    public static int getHorizontalOffset(int index, GlyphVector glyphs)
    {
        int offset = 0;
        if (glyphs instanceof WmiSharedGlyphVector)
        {
            offset = (int)((WmiSharedGlyphVector)glyphs).getHorizontalOffset(index);
        }
        else{
            offset = (int)glyphs.getGlyphPosition(index).getX();
        }
        return offset;
    }


    /**
     * @return The height of this layout chain.
     */
    public int getHeight()
    {
        return height;
    }
    
    
    /**
     * get the index from the Point
     */
    public int getIndex(Point hit)
    {
        return getIndexFromHead(this, hit);
    }

    
    /**
     * get the index from the Point
     */
    private static int getIndexFromHead(WmiTextLayout head, Point hit)
    {
        int index = 0;
        boolean done = false;
        WmiTextLayout layout = head;
        // hit is shifted left by each skipped segment's width and restored before returning, so
        // the caller's Point ends unchanged.
        Point originalHit = (Point)hit.clone();
        while (done == false)
        {
        int currentSegmentSize = layout.contents.length();
        int currentWidth = layout.getSegmentWidth();
            int hitX = (int)hit.getX() - layout.getPreKernAdjust();
            if (hitX < currentWidth)
            {
                done = true;
                int idx = currentSegmentSize;
                int lastPos = 0;
                if (!layout.isTabLayout())
                {
                    lastPos = getHorizontalOffset(0, layout.getGlyphs());
                }
                for (int i=0; i<currentSegmentSize; i++)
                {
                    int pos;
                    if (layout.isTabLayout())
                    {
                        pos = layout.getWidthOfTabCount(i+1);
                    }
                    else{
                        pos = getHorizontalOffset(i + 1, layout.getGlyphs());
                    }

                    // A hit left of the first glyph's edge selects the character before that edge.
                    if (lastPos > hitX)
                    {
                        idx = i;
                        break;
                    }
                    else if (pos > hitX)
                    {
                        // The hit goes to whichever edge is nearer: with edges at 10 and 20, x =
                        // 14 selects i and x = 16 selects i + 1.
                        if ((lastPos + pos) / 2 > hitX)
                        {
                            idx = i;
                            break;
                        }
                    }
                    lastPos = pos;
				}
				index += idx;
			}
			else if (layout.getNext() != null)
			{
				hit.translate(-currentWidth, 0);
				index += currentSegmentSize;
				layout = layout.getNext();
			}
			else
			{
				done = true;
				// A hit beyond the whole chain maps to the total length.
				index += currentSegmentSize;
			}
		}
        hit.x = originalHit.x;
        hit.y = originalHit.y;
		return index;
	}

    /**
     * Returns the total width occupied by this layout and all its siblings.
     * This includes the kerning values of all layouts.
     *
     * @return Total width of the layout chain (with kerning).
     */
    public int getWidth()
    {
        // This segment's kerning is added on top of widthFromThisToEnd, which already includes the
        // kerning of the following segments.
        return widthFromThisToEnd + preKernAdjust + postKernAdjust;
    }


    public int getSegmentWidth()
    {
        int localWidth;
        // A tab segment's width depends on horizontalOffset, so it changes after
        // setHorizontalOffset.
        if (isTabLayout())
        {
            localWidth = getWidthOfTabCount(contents.length());
        }
        else{
            localWidth = getHorizontalOffset(contents.length(), glyphs);
        }
        return localWidth;
    }


    /**
     * @return The Font for this layout.
     */
    public Font getFont()
    {
        return font;
    }


    /**
     * @return The number of characters from this layout segment to the end of the chain.
     */
    public int getTextLength()
    {
        return contentsLengthFromThisToEnd;
    }


    private GlyphVector getGlyphs()
    {
        return glyphs;
    }

    private WmiTextLayout getNext()
    {
        return next;
    }

    private String getContents()
    {
        return contents;
    }


    private int getPreKernAdjust()
    {
        return preKernAdjust;
    }


    public FontRenderContext getFontRenderContext()
    {
        return frc;
    }

}
