package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.util.HashMap;

/**
 * This class is used to layout and draw all the various bracket markers. It is really
 * the heart of bracket marker work and functionality. It is understanding the the Maple font
 * file may contain a set of different characters which when combined together form a
 * contiguous marker. In addition to drawing these glyph's as a single contiguous character,
 * this class has to the ability to know how it will draw a given marker before it does it,
 * by breaking the marker up into it's individual glyph pieces and layout.
 */

public class WmiBracketRenderer extends WmiAbstractOperatorRenderer {

    /*
     * A dictionary of brackets. Given a font and size, should be able to retrieve a
     * matching marker.
     */
    public static class BracketCache {

        /**
         * Maps a Font to an array of brackets indexed by pixel height.
         */
        private HashMap map;


        public BracketCache() {
            this.map = new HashMap();
        }


        public synchronized RenderedBracket getBracket(Font font, int size) {
            RenderedBracket bracket = null;
            // Returns null when the font has no entry, when size lies beyond the array, or when
            // the slot is empty.
            RenderedBracket[] value = (RenderedBracket[]) this.map.get(font);
            if (value != null) {
                if (size < value.length) {
                    bracket = value[size];
                }
            }
            return bracket;
        }

        /**
         * Arrays grow to twice the requested size, not twice their old length, with a minimum of
         * 2. Example: storing height 30 into a 10 slot array makes 60 slots and keeps the first 10
         * entries.
         */
        public synchronized void setBracket(Font font, int size, RenderedBracket bracket) {
            RenderedBracket[] brackets = (RenderedBracket[]) this.map.get(font);
            if (brackets == null || brackets.length <= size) {
                // resize the array. Double the size each time
                int sizeMod = (size == 0) ? 2 : size * 2;
                RenderedBracket[] newValue = new RenderedBracket[sizeMod];
                if (brackets != null) {
                    System.arraycopy(brackets, 0, newValue, 0, brackets.length);
                }
                brackets = newValue;
            }
            brackets[size] = bracket;
            this.map.put(font, brackets);
        }
    }

    /*
     * This interface defines how a given marker for a bracket is drawn.
     */
    public interface RenderedBracket {
        void draw(Graphics g, int x, int y, boolean print);

        int getWidth(boolean print);

        void validateLayout(boolean print);

        /**
         * Return true if this bracket permits the use of a single character
         * to represent the full depth.
         *
         * @return False if the single character representation may look bad.
         */

        boolean singleCharacterBracketAllowed();
    }

    /*
     * This is the default renderer. The font and height are fixed when the
     * marker is constructed; the layout is computed lazily, separately for
     * screen and print.
     */

    protected static class DefaultRenderedBracket implements RenderedBracket
    {

        private int[] screenPositions;

        private int[] printPositions;

        private Font font;

        private Font screenFont = null;

        private Font printFont = null;

        private char[] data;

        private int screenWidth = 0; // width when not printing

        private int printWidth = 0; // width when printing

        private Font oversize;

        boolean shrinkable;

        private int height;


        protected DefaultRenderedBracket(char[] data, Font f, Font oversize, int height, boolean shrinkable) {
            this(data, f, oversize, height, shrinkable, null);
        }

        /**
         * The multi-character font is derived at the size of the given font.
         * If forceFont is non-null it is used instead of the platform's
         * multi-character bracket font.
         */

        protected DefaultRenderedBracket(char[] data, Font f, Font oversize, int height, boolean shrinkable, Font forceFont)
        {
            this.data = data;
            this.oversize = oversize;
            this.shrinkable = shrinkable;
            this.height = height;
            this.screenPositions = null;
            this.printPositions = null;

            if (forceFont != null) {
                // The plain style and the float size of f are used, so only the face differs from
                // f.
                this.font = forceFont.deriveFont(Font.PLAIN, f.getSize2D());
            } else if (RuntimePlatform.isEsstix()) {
                this.font = multicharacterFontSourceEsstix.deriveFont(Font.PLAIN, f.getSize2D());
            } else {
                this.font = multicharacterFontSourceMaplePi.deriveFont(Font.PLAIN, f.getSize2D());
            }
        }


        protected String getSingleCharacterFont() {
            return OVERSIZED_BRACKET_FONT;
        }

        /**
         * Return true if this bracket permits the use of a single character
         * to represent the full depth.
         *
         * @return False if the single character representation may look bad.
         */

        public boolean singleCharacterBracketAllowed() {
            return true;
        }


        /**
         * Layout runs at most once per mode. Height and font are fixed at construction, so it
         * never needs redoing. draw relies on this call, because fonts and positions stay null
         * until then.
         */
        public void validateLayout(boolean forPrinting) {
            if ((forPrinting && this.printPositions == null) ||
                (!forPrinting && this.screenPositions == null)) {
                layoutBracket(forPrinting);
            }
        }


        /**
         * Computes the baselines of each piece relative to the bracket's top, the width and the
         * font to draw with, for one mode only. Metrics are read per mode, so the screen and print
         * layouts can differ.
         */
        protected void layoutBracket(boolean forPrinting) {
            int width = 0;
            Font f = this.font;

            WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(f);

            char ch = this.data[TOP_INDEX];

            int top = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                                                   ch,
                                                   forPrinting);
            int topDepth = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,
                                                        ch,
                                                        forPrinting);
            // total, fillTotal and bottomTotal are each a piece's full vertical extent, height
            // plus depth, at this font.
            int total = top + topDepth;
            width = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ADVANCE,
                                                       ch,
                                                       forPrinting);
           width +=  metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_POSTKERN,
                                                       ch,
                                                       forPrinting);

            ch = this.data[FILL_INDEX];

            int fill = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                                                    ch,
                                                    forPrinting);
            int fillDepth = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,
                                                         ch,
                                                         forPrinting);
            int fillTotal = fill + fillDepth;

            ch = this.data[BOTTOM_INDEX];
            
            int bottom = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                                                      ch,
                                                      forPrinting);
            int bottomDepth = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,
                                         ch,
                                         forPrinting);
            int bottomTotal = bottom + bottomDepth;

            width += metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_PREKERN,
                                             ch,
                                             forPrinting);

            int[] positions; // calculated layout positions

            /*
             * The bracket is too short for the multi-character construction,
             * so a single scaled glyph from the oversized font is used.
             */
            if (this.height < total + bottomTotal && singleCharacterBracketAllowed() == true
                    && this.data.length > SINGLE_INDEX) {
                // This path is taken when height cannot fit the top and bottom pieces alone. It
                // reads data[3], so data must then hold four glyphs.
                int fontsize = f.getSize();
                f = this.oversize.deriveFont(Font.PLAIN , fontsize);
                metrics = WmiFontResolver.getFontMetrics(f);

                ch = this.data[SINGLE_INDEX];

                top = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                                                   ch,
                                                   forPrinting);
                topDepth = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,
                                                        ch,
                                                        forPrinting);
                total = top + topDepth;

                // Example: height 40 and a single glyph of total 20 at 12 points give scale 2.0
                // and a 24 point font.
                float scale = (float) this.height / (float) total;
                int adjustedPointSize = Math.round(scale * (float) fontsize);

                /*
                 * A small but optimization is to check if we really have to
                 * adjust the fontsize.
                 */

                if (adjustedPointSize != fontsize) {
                    f = this.oversize.deriveFont(Font.PLAIN, adjustedPointSize);
                    metrics = WmiFontResolver.getFontMetrics(f);

                    ch = this.data[SINGLE_INDEX];

                    top = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,
                                                       ch,
                                                       forPrinting);
                }
                // Width comes only from the single glyph and replaces the sum computed for the
                // pieces. When no rescale happened, metrics and ch already belong to the oversize
                // font at fontsize.
                width = metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ADVANCE,
                                                ch,
                                                forPrinting);

                positions = new int[1];
                // draw recognises a length of 1 and paints data[3] at this baseline.
                positions[0] = top;
            }
            else if (this.height < total + bottomTotal && this.data.length <= SINGLE_INDEX) {
                // Without a single glyph, the top and bottom pieces overlap to fit the height.
                positions = new int[2];
                positions[0] = top;
                positions[1] = this.height - bottomDepth;
            }
            else {
                // This is the algorithm for the current hack.
                int fillCount = 1 + ((this.height - total - bottomTotal) / fillTotal);

                // take into account over draw
                int mod = (fillTotal * fillCount) - (this.height - total - bottomTotal);

                // spread the over draw across the pieces, rounding up
                int overlap;
                // The overdraw is spread over all fillCount + 2 pieces and rounded up. Example:
                // height 100, total 20, bottomTotal 20 and fillTotal 15 give fillCount 5, mod 75 -
                // 60 = 15 and overlap ceil(15 / 7) = 3. The recount below then gives 1 + 60 / 12 =
                // 6 fills.
                overlap = (int)Math.ceil((float)mod/(float)(fillCount + 2));
                // determine correct number of multichar markers
                // take account of overlap
                fillCount = 1 + ((this.height - total - bottomTotal) / (fillTotal - overlap));

                // offset stays 0 unless the shrink path below drops a fill. In that case it
                // centres the shorter stack, which has no overlap, inside height.
                int offset = 0;

                // overlap is too large but we can shrink the fill character
                if (overlap > (total/4) && this.shrinkable && fillCount > 0) {
                    // reduce the number of nonzero length characters by 1;
                    fillCount--;

                    // discard the overlaps;
                    overlap = 0;

                    // Without overlap the stack is shorter than height. Half the leftover space
                    // plus one moves the top piece down and the bottom piece up.
                    int newHeight = total +  bottomTotal + (fillCount*fillTotal);

                    int space = this.height - newHeight;

                    offset = 1 + (space/2);
                }

                // There is one baseline per piece: top, the fills, then bottom. draw treats any
                // length other than 1 as this layout.
                positions = new int[fillCount + 2];

                positions[0] = top + offset;
                // Baselines are offsets from the bracket's top edge. The bottom piece's depth ends
                // exactly at height, less offset.
                positions[positions.length - 1] = this.height - bottomDepth -
                        offset;

                // Each fill starts right under the previous piece, pulled up by overlap so the
                // joints overdraw instead of leaving gaps.
                int pos = total + fill - overlap + offset;

                for (int n = 0; n < fillCount; n++) {
                    positions[n+1] = pos;
                    pos += fillTotal - overlap;
                }

                // The last fill is pinned so that it ends 2 pixels inside the bottom piece. This
                // absorbs any rounding left by the equal steps. With a single fill, the stepped
                // position is kept.
                if (fillCount > 1) {
                    positions[positions.length-2] = this.height -
                            bottomTotal - offset - fillDepth + 2;
                }

            }

            if (forPrinting) {
                this.printWidth = width;
                this.printPositions = positions;
                this.printFont = f;
            }
            else {
                this.screenWidth = width;
                this.screenPositions = positions;
                this.screenFont = f;
            }
        }


        /**
         * This must follow validateLayout for the same mode. Without a layout nothing is drawn.
         */
        public void draw(Graphics g, int x, int y, boolean forPrinting) {

            Font saveFont = g.getFont();

            /*
             * If we have a Graphics2D, we store off the TEXT_ANTIALIASING
             * hint
             */
            Object antialiasHint = null;
            // Text antialiasing is forced on while the glyph pieces are drawn.
            if (g instanceof Graphics2D) {
                antialiasHint = ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }

            int[] positions;
            if (forPrinting) {
                positions = this.printPositions;
                g.setFont(this.printFont);
            }
            else {
                positions = this.screenPositions;
                g.setFont(this.screenFont);
            }

            if (positions != null) {
                int size = positions.length;
                if (size != 1) {
                    g.drawString(Character.toString(this.data[TOP_INDEX]), x, y + positions[0]);

                    String fill = Character.toString(this.data[FILL_INDEX]);

                    for (int i = 1; i < size - 1; i++){
                        g.drawString(fill, x, y + positions[i]);
                    }

                    g.drawString(Character.toString(this.data[BOTTOM_INDEX]), x, y + positions[size-1]);
                } else {
                    g.drawString(Character.toString(this.data[SINGLE_INDEX]), x, y + positions[0]);
                }
            }

            g.setFont(saveFont);

            /*
             * If we have a Graphics2D and we stored off an original TEXT_ANTIALIASING
             * hint, we want to restore it
             */
            if (antialiasHint != null) {
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasHint);
            }
        }


        public int getWidth(boolean forPrinting) {
            return (forPrinting ? this.printWidth : this.screenWidth);
        }
    }

    public static final float BRACKET_APPLY_SCALE_FACTOR = 1.5f;

    protected static final int TOP_INDEX = 0;
    protected static final int FILL_INDEX = 1;
    protected static final int BOTTOM_INDEX = 2;
    protected static final int SINGLE_INDEX = 3;

    protected static final String MULTICHARACTER_BRACKET_FONT_MAPLEPI = "/com/tallezo/mathdoc/font/resources/MaplePi.ttf";
    protected static final String MULTICHARACTER_BRACKET_FONT_ESSTIX = "/com/tallezo/mathdoc/font/resources/ESSTIX8_.TTF";
    protected static final String OVERSIZED_BRACKET_FONT = "/com/tallezo/mathdoc/font/resources/ESSTIX7_.TTF";



    // The base fonts used for the multi-character bracket
    // constructions. Chosen by RuntimePlatform.isEsstix()
    protected static Font multicharacterFontSourceMaplePi = null;
    protected static Font multicharacterFontSourceEsstix = null;

    // Oversized font used for the single character base brackets
    protected static Font oversizeBracketFontSource = null;

    // Static initialization for the font sources.
    static {
        // Multi-character brackets
        try {
            // All three loads share one try, so a failure leaves the later fonts null.
            // getOversizedBracketFont retries only the oversize font.
            multicharacterFontSourceMaplePi = ResourceLoader.getResourceAsFont(MULTICHARACTER_BRACKET_FONT_MAPLEPI);
            multicharacterFontSourceEsstix = ResourceLoader.getResourceAsFont(MULTICHARACTER_BRACKET_FONT_ESSTIX);
            oversizeBracketFontSource = ResourceLoader.getResourceAsFont(OVERSIZED_BRACKET_FONT);
        } catch (IOException ioe) {
            WmiErrorLog.log(ioe);
        } catch (FontFormatException ffe) {
            WmiErrorLog.log(ffe);
        }
    }


    protected char[] data;

    protected BracketCache cache = new BracketCache();


    /**
     * Leaves data null. A subclass must set it before any bracket is created.
     */
    protected WmiBracketRenderer() {
        // This space intentionally left blank.
    }


    protected WmiBracketRenderer(char[] data) {
        this.data = data;
    }


    /**
     * No SINGLE_INDEX entry is made. layoutBracket reads that entry only on the single-glyph path.
     */
    protected WmiBracketRenderer(char top, char fill, char bottom) {
        this.data = new char[3];
        this.data[TOP_INDEX] = top;
        this.data[FILL_INDEX] = fill;
        this.data[BOTTOM_INDEX] = bottom;
    }


    public static Font getOversizedBracketFont() {

        // The font is loaded lazily if the static block left it null. Failures are logged and null
        // is returned.
        if (oversizeBracketFontSource == null) {

            try {
                oversizeBracketFontSource = ResourceLoader.getResourceAsFont(getOversizedBracketFontName());
            }
            catch (FontFormatException ffe) {
                WmiErrorLog.log(ffe);
            }
            catch (IOException ioe) {
                WmiErrorLog.log(ioe);
            }
        }

        return oversizeBracketFontSource;
    }

    public static String getOversizedBracketFontName() {
        return OVERSIZED_BRACKET_FONT;
    }


    /**
     * Sets the view's height to the requested height and its width to the bracket width plus both
     * paddings. The oversize font is loaded first because createBracket passes it to the new
     * bracket.
     */
    public void layoutView(WmiMathOperatorView view, int height)
    throws WmiNoReadAccessException {

        // make sure the oversized font has been loaded
        getOversizedBracketFont();
        view.setStretchHeight(height);
        view.setHeight(height);

        Font renderFont = getFont(view);

        // Holding the cache lock across both lookup and create stops two threads from building the
        // same bracket. The cache's own synchronized methods re-enter this lock.
        synchronized(this.cache){
            RenderedBracket bracket = this.cache.getBracket(renderFont, height);
            if (bracket == null) {
                bracket = createBracket(renderFont, height);
            }
            if (bracket != null) {
                boolean forPrint = view.getDocumentView().isPrintView();
                bracket.validateLayout(forPrint);
                int w = bracket.getWidth(forPrint);
                int leftPad = view.getLeftPadding();
                int rightPad = view.getRightPadding();

                view.setWidth(w + leftPad + rightPad);
            }

        }
    }


    /**
     * The new bracket is stored, so later views with the same font and height share it, together
     * with its computed layouts.
     */
    protected RenderedBracket createBracket(Font font, int height) {
        RenderedBracket bracket = new DefaultRenderedBracket(this.data,
                                                             font,
                                                             getOversizeBracketFontSource(),
                                                             height,
                                                             canShrink(),
                                                             forceFont());
        cache.setBracket(font, height, bracket);
        return bracket;
    }


    /**
     * Subclasses return a font here to replace the platform's multi-character bracket font.
     */
    protected Font forceFont() {
        return null;
    }


    /**
     * Subclasses return false to keep the layout from dropping a fill and centring the stack when
     * overlap exceeds a quarter of the top piece.
     */
    protected boolean canShrink() {
        return true;
    }


    /**
     * A selected bracket takes the document's selection colour and gets no background fill.
     * Otherwise an opaque background is painted first. The font and colour of g are restored at
     * the end.
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds, WmiMathOperatorView view) {

        Font oldFont = g.getFont();
        Color oldColor = g.getColor();

        Font renderFont = getFont(view);
        WmiFontAttributeSet attributes = view.getFontAttributes();
        g.setFont(renderFont);
        int xOffset = path.getHorizontalOffset();
        int yOffset = path.getVerticalOffset();
        int width = view.getWidth();
        int x = view.getHorizontalOffset();

        boolean selected = false;

        if (path.getSelection() != null) {
            if (path.getSelection().contains(view) != 0) {
                selected = path.isSelected(x+xOffset, width);
            }
        }

        if (selected) {
            WmiMathDocumentView docView = view.getDocumentView();
            Color foreground = docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX);
            g.setColor(foreground);
        }
        else {
            if (attributes.isOpaque()) {
                g.setColor(new Color(attributes.getBackground()));
                g.fillRect(xOffset + view.getHorizontalOffset(), yOffset, width, view.getHeight());
            }
            g.setColor(new Color(attributes.getForeground()));
        }


        synchronized(this.cache){
            RenderedBracket bracket = this.cache.getBracket(renderFont,
                                                            view.getHeight());
            if (bracket == null) {
                bracket = createBracket(renderFont, view.getHeight());
            }
            if (bracket != null) {
                boolean forPrint = view.getDocumentView().isPrintView();
                bracket.validateLayout(forPrint);
                // x includes the left padding, matching the width set in layoutView.
                bracket.draw(g,
                             xOffset + view.getHorizontalOffset() + view.getLeftPadding(),
                             yOffset + view.getVerticalOffset(),
                             forPrint);
            }
            else {
                // This is reached only if createBracket returns null.
                WmiErrorLog.log(new Exception("Failed to find bracket: height = " + view.getHeight()));
            }
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * This method returns the Font object that will used by the oversized
     * bracket renderer.
     */

    public Font getOversizeBracketFontSource() {
        return oversizeBracketFontSource;
    }


    /**
     * Returns true only for positive heights greater than 1.5 times the font's ascent. Example: an
     * ascent of 10 accepts heights of 16 and above.
     */
    public boolean applyRenderer(WmiMathOperatorView view, int height) {

        boolean apply = false;
        if (height > 0) {
            Font font = getFont(view);
            WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
            boolean print = view.getDocumentView().isPrintView();

            int ascent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, print);

            if (height > BRACKET_APPLY_SCALE_FACTOR * ascent) {
                apply = true;
            }
        }

        return apply;
    }


}
