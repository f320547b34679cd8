/*
 * Draws stretchable parentheses, brackets, braces, absolute bars and integral signs as characters
 * in a text grid. The constructor picks one nested TTYBracket by notation box type. setSize copies
 * the size to that bracket, and drawBracket has it write glyphs into the caller's char[][],
 * indexed as out[row][column] from the given offsets. Each bracket reads its own height, truncated
 * to an int, so setSize must run before drawBracket. Braces and integrals override the drawing to
 * span two or three columns.
 */
package com.tallezo.client.prettyprinter;

public class TTYBracketLayoutBox extends BracketLayoutBox {

    private static final char LEFT_PAREN = '(';
    private static final char RIGHT_PAREN = ')';

    private static final char LEFT_BRACKET = '[';
    private static final char RIGHT_BRACKET = ']';

    private static final char LEFT_BRACE = '{';
    private static final char RIGHT_BRACE = '}';

    private static final char ABSOLUTE_BAR = '|';

    /**
     * LOW_ glyphs go in the bottom row, UPPER_ glyphs in the top row and _FILL glyphs in every row
     * between, through the TTYBracket constructor.
     */
    private static final char LOW_LEFT_PAREN = '\\';
    private static final char UPPER_LEFT_PAREN = '/';
    private static final char LEFT_PAREN_FILL = '|';
    private static final char LOW_LEFT_BRACKET = '[';
    private static final char UPPER_LEFT_BRACKET = '[';
    private static final char LEFT_BRACKET_FILL = '[';

    private static final char LOW_RIGHT_PAREN = '/';
    private static final char UPPER_RIGHT_PAREN = '\\';
    private static final char RIGHT_PAREN_FILL = '|';
    private static final char LOW_RIGHT_BRACKET = ']';
    private static final char UPPER_RIGHT_BRACKET = ']';
    private static final char RIGHT_BRACKET_FILL = ']';

    private static final char INTEGRAL_SMALL = 'S';
    private static final char INTEGRAL_TOP = '/';
    private static final char INTEGRAL_BOTTOM = '/';
    private static final char INTEGRAL_FILL = '|';

    private static final char LOW_LEFT_BRACE = '\\';
    private static final char UPPER_LEFT_BRACE = '/';
    private static final char LEFT_BRACE_FILL = '|';
    private static final char LEFT_BRACE_MIDDLE = '<';

    private static final char LOW_RIGHT_BRACE = '/';
    private static final char UPPER_RIGHT_BRACE = '\\';
    private static final char RIGHT_BRACE_FILL = '|';
    private static final char RIGHT_BRACE_MIDDLE = '>';

    private static final int FIXED_INTEGRAL_HEIGHT = 5;
    private static final int MIN_INTEGRAL_HEIGHT = 3;
    private static final int MAX_INTEGRAL_HEIGHT = 5;

    /**
     * Stays null for a type with no case below; drawBracket and setSize then do nothing.
     */
    private TTYBracket bracket = null;

    public TTYBracketLayoutBox(int type) {
        super(type);
        // Pick the character bracket matching the notation box type
        switch (type) {
            // An evaluation bar is drawn with the same glyphs as a left absolute bar.
            case NotationLayoutBox.NB_VLABSBAR:
            case NotationLayoutBox.NB_VEVALBAR:
                bracket = new LeftAbsolute();
                break;
            case NotationLayoutBox.NB_VRABSBAR:
                bracket = new RightAbsolute();
                break;
            case NotationLayoutBox.NB_VLPAREN:
                bracket = new LeftParen();
                break;
            case NotationLayoutBox.NB_VRPAREN:
                bracket = new RightParen();
                break;
            case NotationLayoutBox.NB_VLBRACE:
                bracket = new LeftBrace();
                break;
            case NotationLayoutBox.NB_VRBRACE:
                bracket = new RightBrace();
                break;
            case NotationLayoutBox.NB_VLBRACKET:
                bracket = new LeftBracket();
                break;
            case NotationLayoutBox.NB_VRBRACKET:
                bracket = new RightBracket();
                break;
            case NotationLayoutBox.NB_VINTEGRAL:
                bracket = new IntegralBracket();
                break;
            default:
                break;
        }
    }

    public void drawBracket(char[][] out, int xoffset, int yoffset) {
        if (bracket != null) {
            bracket.drawBracket(out, xoffset, yoffset);
        }
    }

    /**
     * The inner bracket gets the same size because its drawBracket reads its own height, not this
     * box's.
     */
    public void setSize(double width, double height) {
        if (bracket != null) {
            super.setSize(width, height);
            bracket.setSize(width, height);
        }
    }

    /**
     * Base glyph set for a one-column bracket that stretches vertically.
     */
    protected static class TTYBracket extends NotationLayoutBox {

        protected char single, bottom, fill, top;

        protected TTYBracket(int type, char s, char b, char f, char t) {
            super(type);
            this.single = s;
            this.bottom = b;
            this.fill = f;
            this.top = t;
        }

        /**
         * Takes the height in rows from getHeight(), truncated. A yoffset past the last row prints
         * a diagnostic to standard output and draws nothing. For example, a left paren of height 4
         * fills one column with '/', '|', '|', '\\' from top to bottom. A height below 2 writes
         * only the single glyph.
         */
        public void drawBracket(char[][] out, int xoffset, int yoffset) {

            int h = (int) this.getHeight();
            if (yoffset > out.length - 1) {
                System.out.println(new StringBuilder("drawBracket: out of bounds! ").append(single).toString());
                System.out.println(new StringBuilder("yoffset: ").append(yoffset).append(", height: ").append(h).append(", out.length: ").append(out.length).toString());
            } else if (h >= 2) {
                out[yoffset][xoffset] = top;
                for (int i = 1; i < h - 1; i++) {
                    out[yoffset + i][xoffset] = fill;
                }
                out[yoffset + h - 1][xoffset] = bottom;
            } else {
                out[yoffset][xoffset] = single;
            }
        }
    }

    /**
     * A brace needs two columns so that its middle point can stick out beside the vertical stroke.
     */
    protected static class TTYBrace extends TTYBracket {

        private char middle;

        protected TTYBrace(int type, char s, char b, char f, char m, char t) {
            super(type, s, b, f, t);
            this.middle = m;
        }

        /**
         * ioffset is the column of the vertical stroke and ooffset the column of the point. A left
         * brace puts the stroke in column 1 and '<' in column 0. A right brace, detected by its
         * single glyph, mirrors this.
         */
        public void drawBracket(char[][] out, int xoffset, int yoffset) {
            int h = (int) this.getHeight();
            int ioffset = 1;
            int ooffset = 0;

            if (single == RIGHT_BRACE) {
                ioffset = 0;
                ooffset = 1;
            }

            if (h == 1) {
                out[yoffset][xoffset] = single;
            } else if (h >= 4) {
                out[yoffset][xoffset + ioffset] = top;
                for (int i = 1; i < h - 1; i++) {
                    out[yoffset + i][xoffset + ioffset] = fill;
                }
                out[yoffset + h / 2][xoffset + ooffset] = middle;
                out[yoffset + h / 2][xoffset + ioffset] = ' ';
                out[yoffset + h - 1][xoffset + ioffset] = bottom;
            } else {
                // Any height other than 1 or at least 4 takes this fixed three-row form, with the
                // single glyph as the point in row 1.
                out[yoffset][xoffset + ioffset] = top;
                out[yoffset + 1][xoffset + ooffset] = single;
                out[yoffset + 2][xoffset + ioffset] = bottom;
            }
        }
    }

    protected static class LeftParen extends TTYBracket {

        protected LeftParen() {
            super(NotationLayoutBox.NB_VLPAREN, LEFT_PAREN, LOW_LEFT_PAREN, LEFT_PAREN_FILL, UPPER_LEFT_PAREN);
        }
    }

    protected static class RightParen extends TTYBracket {

        protected RightParen() {
            super(NotationLayoutBox.NB_VRPAREN, RIGHT_PAREN, LOW_RIGHT_PAREN, RIGHT_PAREN_FILL, UPPER_RIGHT_PAREN);
        }
    }

    protected static class LeftBracket extends TTYBracket {

        protected LeftBracket() {
            super(NotationLayoutBox.NB_VLBRACKET, LEFT_BRACKET, LOW_LEFT_BRACKET, LEFT_BRACKET_FILL, UPPER_LEFT_BRACKET);
        }
    }

    protected static class RightBracket extends TTYBracket {

        protected RightBracket() {
            super(NotationLayoutBox.NB_VRBRACKET, RIGHT_BRACKET, LOW_RIGHT_BRACKET, RIGHT_BRACKET_FILL, UPPER_RIGHT_BRACKET);
        }
    }

    /**
     * Draws a slanted integral across three columns, starting one column right of xoffset after
     * the shift in drawBracket.
     */
    protected static class IntegralBracket extends TTYBracket {

        protected IntegralBracket() {
            super(NotationLayoutBox.NB_VINTEGRAL, INTEGRAL_SMALL, INTEGRAL_TOP, INTEGRAL_FILL, INTEGRAL_BOTTOM);
        }

        /**
         * For h = 3: row 0 gets '/' at xoffset + 2, row 1 gets '|' at xoffset + 1, and row 2 gets
         * '/' at xoffset. A height below 2 writes 'S' in the middle column.
         */
        public void drawBracket(char[][] out, int xoffset, int yoffset) {
            int h = (int) this.getHeight();
            xoffset += 1;
            if (h >= 2) {
                out[yoffset][xoffset + 1] = top;
                for (int i = 1; i < h - 1; i++) {
                    out[yoffset + i][xoffset] = fill;
                }
                out[yoffset + h - 1][xoffset - 1] = bottom;
            } else {
                out[yoffset][xoffset] = single;
            }
        }
    }

    /**
     * All four glyphs are '|', so an absolute bar of any height draws as a solid vertical line.
     */
    protected static class LeftAbsolute extends TTYBracket {

        protected LeftAbsolute() {
            super(NotationLayoutBox.NB_VLABSBAR, ABSOLUTE_BAR, ABSOLUTE_BAR, ABSOLUTE_BAR, ABSOLUTE_BAR);
        }
    }

    protected static class RightAbsolute extends TTYBracket {

        protected RightAbsolute() {
            super(NotationLayoutBox.NB_VRABSBAR, ABSOLUTE_BAR, ABSOLUTE_BAR, ABSOLUTE_BAR, ABSOLUTE_BAR);
        }
    }

    protected static class LeftBrace extends TTYBrace {

        protected LeftBrace() {
            super(NotationLayoutBox.NB_VLBRACE, LEFT_BRACE, LOW_LEFT_BRACE, LEFT_BRACE_FILL, LEFT_BRACE_MIDDLE, UPPER_LEFT_BRACE);
        }
    }

    protected static class RightBrace extends TTYBrace {

        protected RightBrace() {
            super(NotationLayoutBox.NB_VRBRACE, RIGHT_BRACE, LOW_RIGHT_BRACE, RIGHT_BRACE_FILL, RIGHT_BRACE_MIDDLE, UPPER_RIGHT_BRACE);
        }
    }
}
