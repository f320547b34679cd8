package com.tallezo.client.prettyprinter;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the pretty printer for producing ASCII output. The goal of
 * this implementation, is to get as close to MD as possible.
 */
public class TTYFormatter extends AbstractFormatter
{
    /**
     * These sizes must match the cells that drawProduct and drawSum write, or the drawing spills
     * outside its box.
     */
    private static final int PRODUCT_WIDTH                  = 10;
    private static final int PRODUCT_HEIGHT                 = 5;
    private static final int SUM_WIDTH                      = 6;
    private static final int SUM_HEIGHT                     = 5;
    private static final int MIN_INTEGRAL_HEIGHT            = 5;

    /**
     * Measured in rows and character columns.
     */
    private static final int ROW_SEPARATOR                  = 1;
    private static final int COLUMN_SEPARATOR               = 2;

    /**
     * The default width, and the width that centring is measured against until setBreakWidth
     * changes it.
     */
    public static final int DEFAULT_BREAK_WIDTH             = 79;

    // Specifies whether or not the output should be centered when displayed
    private boolean centerIndent                            = true;

    private int breakWidth                                  = DEFAULT_BREAK_WIDTH;
    private char[][] outputBuffer                           = null;


    /**
     * Indices into the inline rational tests for the extended inline formatting
     */
    private static final int INLINE_PROD_TEST_LENGTH        = 4;
    private static final int INLINE_NUMERATOR_INDEX         = 0;
    private static final int INLINE_DENOMINATOR_INDEX       = 2;
    private static final int INLINE_RATIONAL_TEST_INDEX     = 3;


    /**
     * This is a list of special functions that we want to treat as
     * application, for conventional typesetting. These are functions
     * that are conventionally typeset, but we've got some specialized
     * code to render them nicely.
     */
    private final static HashSet expandedSpecialFunctions   = new HashSet();
    static {
        String [] functionArray = {
            "abs",
            "conjugate",
            "diff",
            "Diff",
            "Eval",
            "Int",
            "Limit",
            "matrix",
            "Matrix",
            "MATRIX",
            "PIECEWISE",
            "product",
            "Product",
            "RTABLE",
            "sum",
            "Sum",
            "@",
            "$",
            "<,>",
            "<|>",
            "vector",

            // set operations
            "union",
            "intersect",
            "minus",
            "subset",
            "in",

            // special polynomial display forms
            "mod",
            "series",
            "_SERIES",
            "modp1",
            "modp2",
            ".",

            // MathML stuff
            "Typesetting:-mfrac",
            "Typesetting:-mi",
            "Typesetting:-mmultiscripts",
            "Typesetting:-mscripts",
            "Typesetting:-mn",
            "Typesetting:-mo",
            "Typesetting:-mover",
            "Typesetting:-mambiguous",
            "Typesetting:-maction",
            "Typesetting:-mroot",
            "Typesetting:-mrow",
            "Typesetting:-mspace",
            "Typesetting:-msqrt",
            "Typesetting:-ms",
            "Typesetting:-mstyle",
            "Typesetting:-msub",
            "Typesetting:-msubsup",
            "Typesetting:-msup",
            "Typesetting:-mtext",
            "Typesetting:-merror",
            "Typesetting:-munder",
            "Typesetting:-mphantom",
            "Typesetting:-munderover",
            "Typesetting:-mprescripts",
            "Typesetting:-none",
            "Typesetting:-mfenced",
            "Typesetting:-mtable",
            "Typesetting:-mtr",
            "Typesetting:-mtd",
            "Typesetting:-mprintslash",
            "Typesetting:-mparsed",
            "Typesetting:-mverbatim"};

        for (int i = 0; i < functionArray.length; i++) {
            expandedSpecialFunctions.add(functionArray[i]);
        }
    }


    public TTYFormatter()
    {
    }


    /**
     * Sets the width (in characters) that we expect this formatter to use.
     */
    public void setBreakWidth(double breakWidth)
    {
        // The cast truncates, so 79.9 becomes 79.
        this.breakWidth = (int)breakWidth;
    }


    /**
     * Gets the width (in characters) that we expect this formatter to use.
     */
    public double getBreakWidth()
    {
        return this.breakWidth;
    }


    public double getBearingMultiplier()
    {
        // Every character takes exactly one cell, so layout widths and heights are counts of
        // characters and rows.
        return 0.0;
    }


    public boolean useSymbolFont()
    {
        return false;
    }


    public boolean useRootSymbol()
    {
        return false;
    }


    /**
     * Specifies whether the output should be centered (on screen) or not.
     *
     * @param centerIndent true if the code should be centered, false otherwise
     */
    public void setCenterIndent(boolean centerIndent)
    {
        this.centerIndent = centerIndent;
    }


    public int getRowSeparator()
    {
        return TTYFormatter.ROW_SEPARATOR;
    }


    public int getColumnSeparator()
    {
        return TTYFormatter.COLUMN_SEPARATOR;
    }


    public LayoutBox format(Dag dag, String styleName, double width)
    {

        updateContext();

        LayoutBox b = super.format(dag, styleName, width);

        // Line breaking runs on the fully formatted box, against the same width it was formatted
        // for.
        b.linebreak(this, width);
        return b;
    }


    public void display(Dag dag, PrintWriter writer)
    {
        display(dag, writer, this.breakWidth);
    }


    public void display(Dag dag, PrintWriter writer, double displayWidth)
    {

        LayoutBox box = format(dag, "Text Output", displayWidth); //$NON-NLS-1$
        LayoutBox b = box.getDisplayLayoutBox();
        int width = (int)b.getWidth();
        // Centres the box in the break width, not the display width. For example, breakWidth 79
        // and width 21 give (79 - 21) / 2 - 1 = 28 spaces. Anything as wide as the break width or
        // wider gets 0.
        int indent = Math.max((this.breakWidth - width) / 2 - 1, 0);
        indent = (this.centerIndent) ? indent: 0;

        // Every line-broken child gets the same indent, worked out from the whole display box
        // rather than from each line.
        if (box instanceof LineBreakLayoutBox) {
            // In this case, we have a bunch of line broken expressions
            // in the box, so we iterate through them.
            Iterator children = box.getChildren();
            while (children.hasNext()) {
                display((LayoutBox)children.next(), writer, indent);
            }
            return;
        }
        // Recursing on the display box lets the line-broken branch above print its lines.
        if (b instanceof LineBreakLayoutBox) {
            // Need to pass the DisplayLayoutBox to get the line breaks
            display(b, writer);
        }
        // This is a sufficient test for output that's not a proc, since procedures
        // don't really display inline, nor is a simple ProcLayoutBox logic block
        // expected to be centered, especially as a few spaces in from left margin.
        else if (b instanceof ProcLayoutBox) {
            // Procedure output is always printed flush left, whatever centerIndent says.
            display(box, writer, 0);    // generate no indentation
        }
        else {
            display(box, writer, indent);
        }
    }




    private void display(LayoutBox box, PrintWriter writer)
    {

        LayoutBox b = box.getDisplayLayoutBox();
        int width = (int)b.getWidth();

        int indent = Math.max((this.breakWidth - width) / 2 - 1, 0);
        indent = (this.centerIndent) ? indent: 0;

        if (box instanceof LineBreakLayoutBox) {
            // In this case, we have a bunch of line broken expressions
            // in the box, so we iterate through them.
            Iterator children = box.getChildren();
            while (children.hasNext()) {
                display((LayoutBox)children.next(), writer, indent);
            }
            return;
        }
        if (b instanceof LineBreakLayoutBox) {
            // Need to pass the DisplayLayoutBox to get the line breaks
            display(b, writer);
        }
        // This is a sufficient test for output that's not a proc, since procedures
        // don't really display inline, nor is a simple ProcLayoutBox logic block
        // expected to be centered, especially as a few spaces in from left margin.
        else if (b instanceof ProcLayoutBox) {
            display(box, writer, 0);    // generate no indentation
        }
        else {
            display(box, writer, indent);
        }
    }


    /**
     * Displays a layout box to the given writer
     *
     * @param box The LayoutBox to display
     * @param writer The PrintWriter to display the output to
     * @param indent The left-hand indent representing the breakWidth buffer
     * before where rendering begins. The idea is that the rendering is
     * centered in the screen.
     */

    public void display(LayoutBox box, PrintWriter writer, int indent)
    {

        LayoutBox b = box.getDisplayLayoutBox();
        final int height = (int)b.getHeight();
        final int width = (int)b.getWidth();
        int i = 0;
        int j = 0;

        // Reuse the output buffer, growing it when it is too small
        if (this.outputBuffer == null || this.outputBuffer.length < height) {
            this.outputBuffer = new char[height][];
        }
        for (i=0; i<height; i++) {
            if (this.outputBuffer[i] == null || this.outputBuffer[i].length < width) {
                this.outputBuffer[i] = new char[width];
            }
            // The whole row is reset to spaces, including columns past width, so nothing from an
            // earlier, larger expression shows through.
            Arrays.fill(this.outputBuffer[i], ' ');
        }

        // Populating our buffer
        final char[][] out = this.fill(b, this.outputBuffer, -b.getXorig(), -b.getYorig());
        String separator = System.getProperty("line.separator"); //$NON-NLS-1$

        for (i=0; i<height; i++) {
            // A zero-width box still prints one separator per row, so it comes out as height blank
            // lines.
            if (width > 0) {
                for (j=0; j<indent; j++) {
                    writer.print(' ');
                }
                char[] row = out[i];
                for (j=0; j<width; j++) {
                    writer.print(row[j]);
                }
                writer.flush();
            }
            writer.print(separator);
        }
    }


    /**
     * Fills the two dimensional char array with the contents of the layout
     * box. This is the oposite of parsing.
     *
     * @param b The box being drawn
     * @param out The character array used for output
     * @param xoffset The x coordinate of the origin at which we'll draw the layoutbox
     * @param yoffset The y coordinate of the origin at which we'll draw the layoutbox
     *
     * @return The array containing the output
     */

    private char[][] fill(LayoutBox b, char[][] out, double xoffset, double yoffset)
    {
        // Offset by the box's origin before drawing it and its children
        LayoutPoint p = b.getOrigin();
        xoffset += p.getX();
        yoffset += p.getY();

        // Custom-drawn notation boxes are painted directly, and their children are not visited.
        if (b instanceof NotationLayoutBox && ((NotationLayoutBox)b).isCustomDrawn()) {
            drawNotationBox((NotationLayoutBox)b, out, (int)xoffset, (int)yoffset);
        }
        else if (b.hasChildren()) {
            Iterator children = b.getChildren();
            while (children.hasNext()){
                fill((LayoutBox)children.next(), out, xoffset, yoffset);
            }
        }
        else {
            // Only leaf boxes write their text.
            drawString(b.getData(), out, (int)xoffset, (int)yoffset);
        }
        return out;
    }


    /**
     * Draws a string on the output array
     *
     * @param value The string being added to the output
     * @param out The character array used for output
     * @param xoffset The x coordinate of the origin
     * @param yoffset The y coordinate of the origin
     */

    private void drawString(String value, char[][] out, int xoffset, int yoffset)
    {

        try {

            // Negative positions and an empty buffer draw nothing. A row index past the buffer
            // height throws, and the whole string is dropped. Characters that run past the end of
            // a row are dropped, but the ones before them stay written.
            if (xoffset > -1 && yoffset > -1 && out.length > 0 && out[0].length > 0) {

                final int length = value.length();

                char[] row = out[yoffset];

                for (int i=0; i<length; i++) {
                    row[xoffset + i] = value.charAt(i);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Characters outside the buffer are dropped
        }
    }




    public boolean useInLine(Dag dag)
    {
        boolean result = false;

        if (dag.getType() == MapleNumbers.FUNCTION_CASE) {
            if (dag.getLength() > 0 && dag.getChild(0).getType() == MapleNumbers.NAME_CASE) {
                // Names in expandedSpecialFunctions are kept out of inline layout so their own
                // rendering code handles them. Any other name is rendered inline, and a node with
                // no children stays false.
                if (expandedSpecialFunctions.contains(dag.getChild(0).getData())) {
                    result = false;
                }
                else {
                    result = true;
                }
            }
        }
        // Formatters should render simple rational numbers and negative
        // integer exponents inline wherever possible.
        else if (dag.getType() == MapleNumbers.PROD_CASE) {
            // Inline only when there are exactly four children and the one at index 3 is minus
            // one. The children at indices 0 and 2 must have one-character data. For example, "1"
            // and "3" qualify, but "12" does not.
            if (dag.getLength() == INLINE_PROD_TEST_LENGTH && DagUtil.isMinusOne(dag.getChild(INLINE_RATIONAL_TEST_INDEX))) {
                String firstChild = dag.getChild(INLINE_NUMERATOR_INDEX).getData();
                String secondChild = dag.getChild(INLINE_DENOMINATOR_INDEX).getData();

                // Check to see if both children are digits (only handling 1 digit nums for now)
                if (firstChild != null && firstChild.length() == 1 &&  secondChild != null && secondChild.length() == 1) {
                    result = true;
                }
            }
        }
        else if (dag.getType() == MapleNumbers.TABLEREF_CASE) {
            result = true;
        }
        return result;
    }


    private void drawNotationBox(NotationLayoutBox b, char[][] out, int xoffset, int yoffset)
    {
        char[] line;
        int width = (int)b.getWidth();

        switch (b.getType()) {

            // Product
            case NotationLayoutBox.NB_VPI: {
                drawProduct(out, xoffset, yoffset);
                break;
            }
            // Sum
            case NotationLayoutBox.NB_VSIGMA: {
                drawSum(out, xoffset, yoffset);
                break;
            }

            case NotationLayoutBox.NB_VLPAREN:
            case NotationLayoutBox.NB_VRPAREN:
            case NotationLayoutBox.NB_VLBRACE:
            case NotationLayoutBox.NB_VRBRACE:
            case NotationLayoutBox.NB_VLBRACKET:
            case NotationLayoutBox.NB_VRBRACKET:
            case NotationLayoutBox.NB_VINTEGRAL:
            case NotationLayoutBox.NB_VLABSBAR:
            case NotationLayoutBox.NB_VRABSBAR:
            case NotationLayoutBox.NB_VEVALBAR: {
                ((TTYBracketLayoutBox)b).drawBracket(out, xoffset, yoffset);
                break;
            }
            // Horizontal line. Note that we don't check the width attribute,
            // we just draw the dash using whatever we get from the width
            case NotationLayoutBox.NB_VSOLIDUS:
            case NotationLayoutBox.NB_VOVERBAR:
            {
                line = new char[width];
                // Type 98 draws '-' and type 105 draws '_'.
                Arrays.fill(line, (b.getType() == NotationLayoutBox.NB_VSOLIDUS) ? '-': '_');
                // This copy catches nothing, so the box must lie fully inside the buffer row. The
                // line is exactly as wide as the box was sized.
                System.arraycopy(line, 0, out[yoffset], xoffset, width);
                break;
            }
            case NotationLayoutBox.NB_VDIV_SLASH: {
                drawString("/", out, xoffset, yoffset);
                break;
            }
            case NotationLayoutBox.NB_SETMINUS: {
                drawString(" minus ", out, xoffset, yoffset);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Draw a product sign at the position x, y. The following is drawn for the product
     *
     *  ,--------'
     *     |  |
     *     |  |
     *     |  |
     *     |  |
     *
     * @param out The output
     * @param xoffset The x coordinate of the char[]
     * @param yoffset The y coordinate of the char[]
     */

    private void drawProduct(char[][] out, int xoffset, int yoffset)
    {
        int i = 0;

        try {

            // With PRODUCT_WIDTH 10, the corners sit in columns 0 and 9 with dashes in columns 1
            // to 8. The legs sit in columns 3 and 6 on the next PRODUCT_HEIGHT - 1 (4) rows.
            out[yoffset][xoffset] = ',';

            for (i=1; i<TTYFormatter.PRODUCT_WIDTH-1; i++) {
                out[yoffset][xoffset + i] = '-';
            }

            out[yoffset][xoffset + TTYFormatter.PRODUCT_WIDTH - 1] = '\'';
            yoffset += 1;

            for (i=0; i<TTYFormatter.PRODUCT_HEIGHT - 1; i++) {
                out[yoffset + i][xoffset + TTYFormatter.PRODUCT_WIDTH - 7] = '|';
                out[yoffset + i][xoffset + TTYFormatter.PRODUCT_WIDTH - 4] = '|';
            }


        } catch (ArrayIndexOutOfBoundsException e) {
            // Drawing stops at the first cell outside the buffer, but cells already written stay.
            e.printStackTrace();
        }
    }


    /**
     * Draw a sum sign at the position x, y. The following is drawn for the sum
     *
     *  -----
     *   \
     *    )
     *   /
     *  -----
     *
     * @param out The output
     * @param xoffset The x coordinate of the char[]
     * @param yoffset The y coordinate of the char[]
     */

    private void drawSum(char[][] out, int xoffset, int yoffset)
    {
        int i = 0;

        try {

            // With SUM_WIDTH 6 and SUM_HEIGHT 5, the dashes fill columns 0 to 4 on rows 0 and 4.
            // Since 6 / 3 is 2, the diagonal loop runs only for i = 1, putting '\' at row 1 and
            // '/' at row 3 in column 1. The ')' goes at row 2, column 2.
            for (i=0; i<TTYFormatter.SUM_WIDTH - 1; i++) {
                out[yoffset]  [xoffset + i] = '-';
                out[yoffset + TTYFormatter.SUM_HEIGHT - 1][xoffset + i] = '-';
            }

            for (i=1; i<TTYFormatter.SUM_WIDTH/3; i++) {
                out[yoffset + i][xoffset + i] = '\\';
                out[yoffset + TTYFormatter.SUM_HEIGHT - 1 - i][xoffset + i] = '/';
            }

            out[yoffset + TTYFormatter.SUM_HEIGHT/2][xoffset + TTYFormatter.SUM_WIDTH/3] = ')';


        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    public void resizeNotationBox(NotationLayoutBox b)
    {
        boolean found = true;
        double height = 1;
        double width = 1;

        switch (b.getType()) {
            // Sum
            case NotationLayoutBox.NB_VSIGMA: {
                height = TTYFormatter.SUM_HEIGHT;
                width  = TTYFormatter.SUM_WIDTH;
                break;
            }
            // Product
            case NotationLayoutBox.NB_VPI: {
                height = TTYFormatter.PRODUCT_HEIGHT;
                width  = TTYFormatter.PRODUCT_WIDTH;
                break;
            }
            case NotationLayoutBox.NB_VLBRACE:
            case NotationLayoutBox.NB_VRBRACE:
            case NotationLayoutBox.NB_VLBRACKET:
            case NotationLayoutBox.NB_VRBRACKET: {
                width = 1;
                height = 1;
                break;
            }
            default:
                found = false;
        }
        // Types not listed keep whatever size they already have.
        if (found) {
            b.setSize(width, height);
        }
    }


    public void resizeNotationBox(NotationLayoutBox b, double hint)
    {
        boolean found = true;
        double height = 1;
        double width = 1;

        switch (b.getType()) {

            case NotationLayoutBox.NB_VLPAREN:
            case NotationLayoutBox.NB_VRPAREN:
            case NotationLayoutBox.NB_VLBRACKET:
            case NotationLayoutBox.NB_VRBRACKET:
            case NotationLayoutBox.NB_VLABSBAR:
            case NotationLayoutBox.NB_VRABSBAR:
            case NotationLayoutBox.NB_VEVALBAR: {
                height = hint;
                break;
            }
            case NotationLayoutBox.NB_VLBRACE:
            case NotationLayoutBox.NB_VRBRACE: {
                // Odd height only; anything taller than one line is two wide
                height = hint;
                // Forces an odd height so the bracket has a middle row. A hint of 4 or 4.7 gives
                // 5, and a hint of 0 or 1 gives 1. Only a height of 1 stays one column wide.
                height = (int)height | 1;
                width = (height == 1.0) ? 1 : 2;
                break;
            }
            case NotationLayoutBox.NB_VINTEGRAL: {
                height = hint;
                // Never shorter than MIN_INTEGRAL_HEIGHT (5). The baseline is half the final
                // height, so a hint of 7 gives a baseline of 3.5.
                if (height < TTYFormatter.MIN_INTEGRAL_HEIGHT) {
                    height = TTYFormatter.MIN_INTEGRAL_HEIGHT;
                }
                width = 3.0;
                b.setBaseline(height / 2.0);
                break;
            }
            case NotationLayoutBox.NB_VOVERBAR: {
                width = hint;
                break;
            }
            case NotationLayoutBox.NB_VDIV_SLASH: {
                width = 1.0;
                height = 1.0;
                break;
            }
            default:
                found = false;
        }
        if (found) {
            b.setSize(width, height);
        }
    }


    public void resizeNotationBox(NotationLayoutBox b, double hint1, double hint2)
    {
        boolean found = true;
        double height = 1;
        double width = 1;

        switch (b.getType()) {
            case NotationLayoutBox.NB_VSOLIDUS: {
                // Takes the larger of the two hints as the width. The height stays at one row.
                width = (hint1 > hint2) ? hint1: hint2;
                break;
            }
            case NotationLayoutBox.NB_VDIV_SLASH:
                // The '/' of an inline quotient stays one character, as in the one-hint resize.
                break;
            default:
                found = false;
        }
        if (found) {
            b.setSize(width, height);
        }
    }


    /**
     * Every font is one character wide and one row high, so box sizes match buffer cells directly.
     */
    public double getFontWidth(int fontID)
    {
        return 1.0;
    }


    public double getFontHeight(int fontID)
    {
        return 1.0;
    }


    /**
     * Creates a bracket box for bracket types and a plain text box otherwise.
     */

    public NotationLayoutBox createNotationBox(int type)
    {

        NotationLayoutBox box = null;

        // Bracket types get a box that can draw itself; every other type gets a plain text box.
        if (NotationLayoutBox.isBracketNotationType(type)) {
            box = new TTYBracketLayoutBox(type);
        }

        if (box == null) {
            box = new TTYTextLayoutBox(type);
        }

        return box;
    }

    public NotationLayoutBox createNotationBox(int type, String value, int fontID)
    {
        return new TTYTextLayoutBox(type, value, fontID);

    }


    private static class TTYTextLayoutBox extends NotationLayoutBox
    {

        TTYTextLayoutBox(int type, String value, int fontID)
        {
            super(type, value, fontID);
            // A text box is one row high and one column per character of its value.
            this.setSize(value.length(), 1.0);
        }

        TTYTextLayoutBox(int type)
        {
            super(type);
        }
    }
}
