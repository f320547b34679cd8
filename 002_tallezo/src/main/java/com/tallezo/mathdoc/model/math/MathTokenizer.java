package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.controller.insert.WmiInsertGenericMathCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.MathMLEntityMap;
import com.tallezo.util.WmiMathEntityNameMapper;
import com.tallezo.util.WmiUnicodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Utility class that turns a string containing math markup into a series of
 * math models.
 */
public class MathTokenizer {

    private static HashSet kmap = new HashSet();
    private static OperatorMap omap = new OperatorMap();
    private static HashMap replaceMap = new HashMap();

    static {
        // add operators
        omap.add('-');
        omap.add('+');
        omap.add('/');
        omap.add('*');
        omap.add('=');
        omap.add(':');
        omap.add(';');
        omap.add('#');
        omap.add('<');
        omap.add('>');
        omap.add('@');
        omap.add('&');
        omap.add('^');
        omap.add('[');
        omap.add(']');
        omap.add('(');
        omap.add(')');
        omap.add('{');
        omap.add('}');
        omap.add('|');
        omap.add('.');
        omap.add(',');
        omap.add('!');
        omap.add('$');
        omap.add('?');
        omap.add(' ');
        omap.add('\'');
        omap.add('\\');
        omap.add('\u00B1'); // U+00B1: PLUS-MINUS SIGN (±)
        omap.add('\u00B7', '*'); // U+00B7: MIDDLE DOT (·)
        omap.add('\u00F7', '/'); // U+00F7: DIVISION SIGN (÷)
    
        // note that '0'-'9' and letters are not operators

        // Symbols
        for (int i = 8192; i < 8303; i++) {
            omap.add((char)i);
        }
        for (int i = 8592; i < 8959; i++) {
            omap.add((char)i);
        }

        omap.add('\u231C'); // (TOP LEFT CORNER ⌜)
        omap.add('\u231D'); // (TOP RIGHT CORNER ⌝)
        omap.add('\u231E'); // (BOTTOM LEFT CORNER ⌞)
        omap.add('\u231F'); // (BOTTOM RIGHT CORNER ⌟)
        omap.add('\u25A1'); // (WHITE SQUARE □)
        omap.add('\u25AD'); // (WHITE RECTANGLE ▭)
        omap.add('\u25B1'); // (WHITE PARALLELOGRAM ▱)
        omap.add('\u25B3'); // (WHITE UP-POINTING TRIANGLE △)
        omap.add('\u25BD'); // (WHITE DOWN-POINTING TRIANGLE ▽)
        omap.add('\u25CA'); // (LOZENGE ◊)
        omap.add('\u25CB'); // (WHITE CIRCLE ○)
        omap.add('\u2993'); // (LEFT ARC LESS-THAN BRACKET ⦓)
        omap.add('\u25C1'); // (WHITE LEFT-POINTING TRIANGLE ◁)
        omap.add('\u25B7'); // (WHITE RIGHT-POINTING TRIANGLE ▷)
        omap.add('\u00AF'); // macron
        omap.add('\uFE37'); // over brace ︷
        omap.add('\uFE38'); // under brace ︸
        omap.add('\u2927'); // north west arrow and north east arrow ⤧
        omap.add('\u2928'); // north east arrow and south east arrow ⤨
        omap.add('\u2929'); // south east arrow and south west arrow ⤩
        omap.add('\u292A'); // south west arrow and north west arrow ⤪
        omap.add('\u296E'); // upharpoon with downharpoon ⥮
        omap.add('\u296F'); // downharpoon with upharpoon ⥯
        omap.add('\u2905'); // rightwards two-headed arrow from bar ⤅
        omap.add('\u2936'); // arrow pointing downwards then curving leftwards
        omap.add('\u2937'); // arrow pointing downwards then curving rightwards
        omap.add('\u2923'); // north west arrow with hook
        omap.add('\u2924'); // north east arrow with hook
        omap.add('\u2926'); // south west arrow with hook
        omap.add('\u2925'); // south east arrow with hook
        omap.add('\u00AC'); // ¬
        omap.add('\u2145'); // ⅅ double-struck italic capital D
        omap.add('\u2146'); // ⅆ double-struck italic small d
        omap.add('\u29B5'); // ⦵ circle with horizontal bar
        omap.add('\u29B6'); // ⦶ circled vertical bar
        omap.add('\u299C'); // ⦜ right angle variant with square

        omap.add('\u00B4'); // accent
        omap.add('\u00B8'); // accent
        omap.add('`'); // accent
        omap.add('\u02C6'); // accent
        omap.add('\u00A8'); // accent

        omap.add('\u00A1'); // ¡
        omap.add('\u00BF'); // ¿
        omap.add('\u00AB'); // «
        omap.add('\u00BB'); // »

        omap.add('\u00AF'); // ¯

        omap.add('\u00B6'); // ¶
        omap.add('\u00A7'); // §
        omap.add('\u00A8'); // ¨
        omap.add('\u00B0'); // °
        omap.add('\u2713'); // ✓
        omap.add('\u00A9'); // ©
        omap.add('\u00AE'); // ®
        omap.add('\u00A3'); // £
        omap.add('\u00A4'); // ¤
        omap.add('\u00A5'); // ¥

        // Miscellaneous mathematical symbols
        for (int i = 10176; i < 10219; i++) {
            omap.add((char)i);
        }

        // supplemental mathematical operators
        for (int i = 0x2A00; i < 0x2AFF; i++) {
            omap.add((char)i);
        }

        // private use area symbols
        for (int i = 0xE201; i < 0xE20F; i++) {
            omap.add((char) i);
        }

        omap.add('\u00D7'); // multiplication sign
        omap.add('\u21D2'); // double right arrow
        omap.add('\u2329'); // left angle bracket
        omap.add('\u232A'); // right angle bracket
        omap.add('\u2308'); // left ceiling
        omap.add('\u2309'); // right ceiling
        omap.add('\u230A'); // left floor
        omap.add('\u230B'); // right floor
        omap.add('\u2192'); // right arrow
        omap.add('\u21CF'); // right double arrow with stroke

        // CJK brackets
        omap.add('\u300A');
        omap.add('\u300B');
        omap.add('\u301A');
        omap.add('\u301B');

        // double characters
        omap.add('|', '|');
        omap.add('.', '.');
        omap.add(':', '-');
        omap.add(':', '=');
        omap.add(':', ':');
        omap.add('<', '=');
        omap.add('>', '=');
        omap.add('!', '=');
        omap.add('!', '<');
        omap.add('!', '>');
        omap.add('<', '>');
        omap.add('>', '<');
        omap.add('-', '>');
        omap.add('=', '>');
        omap.add('\u2212', '>'); //U+2212 -> MINUS SIGN
        omap.add('\u2260', '>'); //U+2260 -> NOT EQUAL TO
        omap.add('\u226E', '='); //U+226E -> NOT LESS-THAN
        omap.add('\u226F', '='); //U+226F -> NOT GREATER-THAN
        omap.add('\u2225');
    
        omap.add('@', '@');
        omap.add('&', '*');
        omap.add('&', '-');
        omap.add('&', '+');
        omap.add('&', '/');
        omap.add('\\', '^');
        omap.add('\\', '*');
        omap.add('\\', '\u22C5'); //U+22C5 -> DOT OPERATOR
        omap.add('\\', '/');
        omap.add('\\', '\\');
        
        // Keywords are matched by extractOperator and become operator models.
        kmap.add("and");
        kmap.add("assuming");
        kmap.add("break");
        kmap.add("by");
        kmap.add("catch");
        kmap.add("description");
        kmap.add("do");
        kmap.add("done");
        kmap.add("elif");
        kmap.add("else");
        kmap.add("end");
        kmap.add("error");
        kmap.add("export");
        kmap.add("fi");
        kmap.add("finally");
        kmap.add("for");
        kmap.add("from");
        kmap.add("global");
        kmap.add("if");
        kmap.add("iff");
        kmap.add("implies");
        kmap.add("in");
        kmap.add("intersect");
        kmap.add("local");
        kmap.add("minus");
        kmap.add("mod");
        kmap.add("module");
        kmap.add("nand");
        kmap.add("next");
        kmap.add("nor");
        kmap.add("not");
        kmap.add("od");
        kmap.add("option");
        kmap.add("options");
        kmap.add("or");
        kmap.add("proc");
        kmap.add("quit");
        kmap.add("read");
        kmap.add("return");
        kmap.add("save");
        kmap.add("stop");
        kmap.add("subset");
        kmap.add("then");
        kmap.add("to");
        kmap.add("try");
        kmap.add("union");
        kmap.add("use");
        kmap.add("while");
        kmap.add("xor");

        // Add the replacements
        replaceMap.put(":-", ":-");
        replaceMap.put("\\^", "^");
        replaceMap.put("\\_", "_");
        replaceMap.put("\\*", "*");
        replaceMap.put("\\\u22C5", "*"); //U+22C5 -> DOT OPERATOR
        replaceMap.put("\\/", "/");
        replaceMap.put(":=", "\u2254"); //U+2254 -> COLON EQUAL
        replaceMap.put("::", "\u2237"); //U+2237 -> PROPORTION
        replaceMap.put("<=", "\u2264");
        replaceMap.put(">=", "\u2265");
        replaceMap.put("!=", "\u2260");
        replaceMap.put("!<", "\u226E");
        replaceMap.put("!>", "\u226F");
        replaceMap.put("->", "\u2192");
        replaceMap.put("\u2212>", "\u2192"); //U+2212 -> MINUS SIGN
        replaceMap.put("\u226E=", "\u2270"); //U+226E -> NOT LESS-THAN
        replaceMap.put("\u226F=", "\u2271"); //U+226F -> NOT GREATER-THAN
        replaceMap.put("=>", "\u21D2");
        replaceMap.put("\u2260>", "\u21CF"); //U+2260 -> NOT EQUAL TO
        replaceMap.put("<>", "\u2260");
        replaceMap.put("..", "..");
        replaceMap.put("-", "\u2212");
        replaceMap.put("||", "\u2225");
    }

    /**
     * Extracts a numeric token starting at index <code>start</code> of
     * <code>buf</code>.  The integer returned indicates the number of
     * chars that are consumed
     */
    private static int extractNumeric(String buf, int start, int end) {
        // The end argument is the next placeholder position, or -1 for no limit. A value at or
        // beyond the buffer length is ignored, so a token never runs into a placeholder.
        int curpos = start;
        int dotpos = -1;
        int last = -1;
        int lastDigit = -1;
        boolean main = false;
        boolean frac = false;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;
        
        while (curpos < len) {
            char ch = buf.charAt(curpos);

            // A sign is part of the number only directly after the exponent marker, so in "1e-3"
            // the '-' is consumed, but in "1-3" the '-' ends the number.
            if ((last == (curpos - 1)) && (last >= 0) &&
                    ((ch == '+') || (ch == '-') || (ch == '\u2212'))) {
                // sign of the exponent
                curpos++;
            } else if (Character.isDigit(ch)) {
                curpos++;
                if (last < 0) {
                    main = true;
                } else {
                    // frac is only set for digits after an exponent marker, so it records whether
                    // the exponent has any digits, not whether a decimal part exists.
                    frac = true;
                }
                // lastDigit is the end of the mantissa. If the exponent turns out to be empty, the
                // token is cut back to this point.
                lastDigit = curpos;
            } else if ((ch == '.') && (dotpos < 0)) {
                dotpos = curpos;
                curpos++;
                // A trailing dot still counts as mantissa, so in "1.ex" the token falls back to
                // "1." and leaves "ex" for the identifier.
                lastDigit = curpos;
            } else if ((last < 0) && ((ch == 'e') || (ch == 'E'))) {
                if (!main) {
                    // exponent marker must follow digits
                    break;
                }
                last = curpos;
                curpos++;
            } else {
                // a dot directly after the decimal point is not part of
                // the number, so give the decimal point back
                if ((dotpos == (curpos - 1)) && (ch == '.')) {
                    // In "1..5" this gives the number "1"; the ".." pair is then read as an
                    // operator.
                    curpos--;
                }
                break;
            }
        }

        // For example, "2ex" reaches here with last 1 and no exponent digits, so the token shrinks
        // to "2" and the "e" starts a new token.
        if (last > 0 && (!frac)) {
            // exponent marker not followed by actual exponent
            curpos = lastDigit;
        }

        // a single character that is not a digit is not a number
        if ((curpos - start) == 1 && (!Character.isDigit(buf.charAt(start)))) {
            // For example, a lone "." yields 0 here, so tokenize reads it as an operator instead
            // of a number.
            curpos = start;
        }

        // vulgar fractions
        if ((curpos == start) && (start < len)) {
            char ch = buf.charAt(start);
            // Only a single character in this range is taken, and only when nothing else matched.
            // extractIdentifier refuses the same range as a first character.
            if ((ch >= 0xBC) && (ch <= 0xBE)) {
                curpos++;
            }
        }

        return curpos - start;
    }

    /**
     * Extract a token that is a quoted string literal.
     */
    private static int extractString(String buf, int start, int end) {
        int curpos = start;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;

        // The caller must ensure start is inside the buffer. A token not starting with a quote has
        // length 0.
        if (buf.charAt(curpos) == '"') {
            while (true) {
                curpos++;
                if (curpos >= len) break;

                char ch = buf.charAt(curpos);
                // A backslash skips the next character, so an escaped quote does not end the
                // string. An unterminated string runs to the limit.
                if (ch == '\\') {
                    if ((curpos + 1) < buf.length()) curpos++;
                } else if (ch == '"') {
                    curpos++;
                    break;
                }
            }
        }

        return curpos - start;
    }

    private static int extractVerbatim(String buf, int start, int end) {
        int curpos = start;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;

        char ch = buf.charAt(curpos);
        // The token runs to the end of the line. The newline itself is left for extractNewline.
        if ((ch == '?') || (ch == '#')) {
            while (true) {
                curpos++;
                if (curpos >= len) break;

                ch = buf.charAt(curpos);
                if (ch == '\n') break;
            }
        }

        return curpos - start;
    }

    /**
     * Extract a token that is a Maple identifier: either a quoted name, or a
     * run of characters that are neither operator characters nor whitespace
     * and that does not start with a digit.
     */
    private static int extractIdentifier(String buf, int start, int end) {
        int curpos = start;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;

        while (curpos < len) {
        	char ch = buf.charAt(curpos);

            if (curpos == start) {
                if (Character.isDigit(ch)) break;
                if ((ch >= 0xBC) && (ch <= 0xBE)) break;
                if ((ch == '"') || (ch == '`')) {
                    while (true) {
                        curpos++;
                        if (curpos >= buf.length()) break;
                        if (ch == '\\') {
                            if ((curpos + 1) < buf.length()) curpos++;
                        } else if (buf.charAt(curpos) == ch) {
                            curpos++;
                            break;
                        }
                    }
                    break;
                }
            }
            

            // identifiers can be any characters except operator
            // characters and whitespace.
            if (omap.contains(ch) || Character.isWhitespace(ch)) break;

            curpos++;
        }

        return curpos - start;
    }

    private static int extractNewline(String buf, int start, int end) {
        int curpos = start;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;
        
        if (curpos < len) {
            char ch = buf.charAt(curpos);
            // "\n", "\r", "\r\n" and "\n\r" are each taken as a single line break.
            if (ch == '\n') {
                curpos++;
                if (curpos < len) {
                    ch = buf.charAt(curpos);
                    if (ch == '\r') curpos++;
                }
            } else if (ch == '\r') {
                curpos++;
                if (curpos < len) {
                    ch = buf.charAt(curpos);
                    if (ch == '\n') curpos++;
                }
            }
        }

        return curpos - start;
    }

    /**
     * Extracts a token that is an operator: an operator character, a known
     * pair of operator characters, or a keyword.
     */
    private static int extractOperator(String buf, int start, int end) {
        int curpos = start;

        int len = buf.length();
        if ((end >= 0) && (end < len)) len = end;

        if (curpos < len) {
            char first = buf.charAt(curpos);

            if (omap.contains(first)) {
                curpos++;
                if (curpos < buf.length()) {
                    char check = buf.charAt(curpos);
                    if (omap.contains(first, check)) {
                        // Two characters form one operator only for a registered pair, for example
                        // "<=" but not "=<".
                        curpos++;
                    }
                }
            }
        }

        if (curpos == start) {
            while (true) {
                if (curpos >= buf.length()) break;

                char ch = buf.charAt(curpos);
                if ((ch < 'a') || (ch > 'z')) break;

                curpos++;
            }
            // Only a whole lowercase ASCII run counts, so "fi" is a keyword but "fix" gives 0 and
            // is read as an identifier.
            if (curpos > start) {
                String kw = buf.substring(start, curpos);
                if (!kmap.contains(kw)) {
                    // no match; this identifier isn't a keyword
                    curpos = start;
                }
            }
        }

        return curpos - start;
    }

    public static void registerIdentifierCharacter(char ch) {
        // This changes the shared static map, so every later tokenize call treats the character as
        // part of an identifier and no longer as an operator or a pair start.
        omap.remove(ch);
    }

    /**
     * Tokenizes the specified <code>contents</code> string, creating a
     * list of math models for it.
     *
     * @param doc The document to which the math being tokenized will belong
     * @param context The MathContext controlling the styles to be applied
     * @param contents The text to be tokenized
     * @return A wrapper model containing the result of the tokenization
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static WmiMathWrapperModel tokenize(WmiMathDocumentModel doc, WmiMathContext context, String contents) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return tokenize(doc, context, contents, null, null, null, false);
    }

    public static WmiMathWrapperModel tokenize(WmiMathDocumentModel doc, WmiMathContext context, String contents, String placeholder, PlaceholderFiller filler) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return tokenize(doc, context, contents, null, placeholder, filler, false);
    }

    /**
     * caretOffsetArray, when given, is read and written through element 0. The offset is converted
     * from content characters into positions in the produced models. atStartOfRow makes a leading
     * minus unary.
     */
    public static WmiMathWrapperModel tokenize(WmiMathDocumentModel doc, WmiMathContext context, String contents, int[] caretOffsetArray, String placeholder, PlaceholderFiller filler, boolean atStartOfRow) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean prevOperator = atStartOfRow;
        int caretOffset = caretOffsetArray != null ? caretOffsetArray[0] : 0;
        int ch = 0;
        int placeholderpos = -1;
        
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(doc);
        WmiInlineMathModel container = new WmiInlineMathModel(doc);
        wrapper.appendChild(container);
        WmiFontAttributeSet attr = context.getStyle();
        wrapper.addAttributes(attr);
        container.addAttributes(attr);

        while (ch < contents.length()) {
            // The placeholder is searched again from the current position on every pass. It stays
            // -1 when no placeholder or filler is given, which also means "no end limit" for the
            // extractors.
            if (placeholder != null && filler != null) {
                placeholderpos = contents.indexOf(placeholder, ch);
            }

            if (placeholderpos == ch) {
                filler.appendPlaceholder(container);
                // The placeholder text is skipped even when the filler creates no model.
                ch += placeholder.length();
            } else {
                int idlen = 0;
                int len = 0;
                WmiMathModel model = null;
                String font = null;
                
                // All six extractors run from the same position, and the branches below choose
                // between them. Verbatim is tried first, then newline, then string. A number beats
                // an operator only when strictly longer. An operator beats an identifier on a tie,
                // so a keyword such as "and" becomes an operator.
                int numlen = extractNumeric(contents, ch, placeholderpos);
                int oplen = extractOperator(contents, ch, placeholderpos);
                int strlen = extractString(contents, ch, placeholderpos);
                int verbatimLen = extractVerbatim(contents, ch, placeholderpos);
                int idlen2 = extractIdentifier(contents, ch, placeholderpos);
                int newlen = extractNewline(contents, ch, placeholderpos);
                
                boolean isStringToken = false;
                // '?' and '#' are in the operator map, but this branch comes first, so they never
                // reach the operator path. Being in the map still stops identifiers at them.
                if (verbatimLen != 0) {
                    // the '?', '??' or '???' prefix becomes an operator,
                    // the rest of the line an identifier
                    int verbIndex = ch + 1;
                    // The "??" and "???" checks look at the token start ch.
                    if (contents.startsWith("???", ch)) {
                        verbIndex += 2;
                    } else if (contents.startsWith("??", ch))
                    {
                        verbIndex ++;
                    } 
                            
                    font = contents.substring(ch, verbIndex);
                    
                    // The prefix operator is appended here. The identifier for the rest of the
                    // line is appended by the common code below, and because the last child is
                    // then an operator, no implicit '*' is added before it.
                    model = new WmiMathOperatorModel(doc, font, font, context);
                    container.appendChild(model); 
                    
                    font = contents.substring(verbIndex, ch + verbatimLen);
                    
                    model = new WmiIdentifierModel(doc, font, font, context, false);
                    len = verbatimLen;
                    // The 1 accounts for the prefix operator that was already appended.
                    idlen =1 + ((WmiTextModel) model).getLength();
                    prevOperator = true;
                } else if (newlen != 0) {
                    WmiAttributeSet semantics = context.createAttributes(3);
                    WmiAttributeSet space = new WmiMathSpaceModel.WmiMathSpaceAttributeSet();
                    space.addAttributes(semantics);
                    model = new WmiMathSpaceModel(doc, "", space);
                    idlen = 1;
                    model.addAttribute("linebreak", "newline");
                    // Two space models are produced: the first carries the linebreak and is
                    // appended here, and the second is appended below. idlen 1 against a consumed
                    // "\r\n" of 2 triggers the caret correction.
                    container.appendChild(model);

                    model = new WmiMathSpaceModel(doc, "", space);
                    len = newlen;
                }
                else if (strlen != 0) {
                    font = contents.substring(ch, ch + strlen);
                    // Only a terminated string of two or more characters becomes a string model. A
                    // lone or unterminated quote, for example '"ab', is kept as an operator with
                    // its raw text.
                    if (strlen > 1 && font.charAt(font.length() - 1) == '"') {
                        // strip off the surrounding quotes
                        font = font.substring(1);
                        font = font.substring(0, font.length() - 1);
                        model = new WmiMathStringModel(doc, font, context);
                    } else {
                        model = new WmiMathOperatorModel(doc, font, font, context);
                    }
                    
                    isStringToken = true;
                    idlen = ((WmiTextModel) model).getLength();
                    len = strlen;
                    prevOperator = false;
                } else if (numlen > oplen) {
                    // An identifier never starts with a digit, so this tie rule only matters when
                    // both lengths are 0, in which case no model is made.
                    if (numlen >= idlen2) {
                        // numeric
                        if (numlen > 0) {
                            font = contents.substring(ch, ch + numlen);
                            model = new WmiNumericModel(doc, font, font, context);
                            idlen = ((WmiTextModel) model).getLength();
                        }
                        len = numlen;
                        prevOperator = false;
                    } else {
                        // identifier
                        font = contents.substring(ch, ch + idlen2);
                        model = new WmiIdentifierModel(doc, font, font, context, isMathSymbol(font));
                        idlen = ((WmiTextModel) model).getLength();
                        len = idlen2;
                        prevOperator = false;
                    }
                } else if (oplen >= idlen2) {
                    // operator
                    if (oplen > 0) {
                        font = contents.substring(ch, ch + oplen);
                        // Retokenizing turns this mapping off and applies replaceMap later, after
                        // semantic labels have been matched against the raw text.
                        if (context.isSyntaxMappingEnabled()) {
                            String replaced = (String) replaceMap.get(font);
                            if (replaced != null) {
                                font = replaced;
                            }
                        }
                        // With syntax mapping on, a typed "-" has become U+2212 at this point, so
                        // both ASCII and Unicode minus take this path.
                        if (font.equals("\u2212")) { //U+2212 -> MINUS SIGN
                            // a minus after an operator or at the start of the row is unary
                            font = (prevOperator) ? "&uminus0;" : "&minus;";
                        }
                        model = new WmiMathOperatorModel(doc, font, font, context);
                        idlen = ((WmiTextModel) model).getLength();
                        prevOperator = true;
                    }
                    len = oplen;
                } else {
                    // identifier
                    font = contents.substring(ch, ch + idlen2);
                    model = new WmiIdentifierModel(doc, font, font, context,isMathSymbol(font));
                    len = idlen2;
                    idlen = ((WmiTextModel) model).getLength();
                    prevOperator = false;
                }

                // This runs only when the model's length differs from the characters it consumed
                // and the token starts before the caret, because only then do later caret
                // positions shift.
                if ((idlen != len) && (ch < caretOffset)) {
                    caretOffset = getCorrectedOffset(font, ch, caretOffset, isStringToken);
                }
                
                // A character no extractor accepts, such as a tab, produces no model and is
                // skipped one character at a time, so the loop always advances.
                if (len == 0) len = 1;
                if (model != null) {
                    if (requiresImplicitMultiplication(container, model)) {
                        // add implicit multiplication
                        WmiModel space = new WmiMathOperatorModel(doc, " ", " ", context);
                        container.appendChild(space);
                        // The inserted space shifts every later caret position by one, for example
                        // "2x" becomes "2", " ", "x".
                        if (caretOffset > ch) {
                            caretOffset++;
                        }
                    }
                    container.appendChild(model);
                }

                ch += len;
            }
        }

        if (caretOffsetArray != null) {
            caretOffsetArray[0] = caretOffset;
        }

        return wrapper;
    }

    private static boolean requiresImplicitMultiplication(WmiInlineMathModel container, WmiModel model) throws WmiNoReadAccessException {
        boolean addImplicit = false;

        WmiModelTag modelTag = model.getTag();
        if (modelTag == WmiModelTag.MATH_IDENTIFIER) {
            // there's only an implicit '*' when the identifier follows
            // a numeric token and it is not the identifier 'e'.
            int count = container.getChildCount();
            if (count > 0) {
                WmiModel before = container.getChild(count - 1);
                WmiModelTag tag = before != null ? before.getTag() : null;
                if (tag == WmiModelTag.MATH_NUMERIC) {
                    String id = ((WmiIdentifierModel)model).getAllText();
                    if (!id.equalsIgnoreCase("e")) {
                        addImplicit = true;
                    }
                }
            }
        }
        return addImplicit;
    }

    private static int getCorrectedOffset(String font, int ch, int caretOffset, boolean oplen) {
        int correctedOffset = caretOffset;
        int limitAdjustment = oplen ? 2 : 1;
        if (font != null) {
            int fontLen = font.length();
            // Only entities whose '&' lies before caretOffset minus the limit are counted. The
            // limit is 2 for string tokens (tokenize passes isStringToken here) and 1 otherwise.
            for (int i = 0; (i < fontLen) && ((ch + i) < (correctedOffset - limitAdjustment)); i++) {
                char fc = font.charAt(i);
                if (fc == '&') { // it is possible that this is an MathML entity
                    int entityStart = i;
                    int entityEnd = -1;
                    while (++i < fontLen) {
                        if (font.charAt(i) == ';') {
                            entityEnd = i;
                            break;
                        }
                    }
                    // With no closing ';', entityEnd stays -1 and nothing is subtracted. The inner
                    // loop has already moved i to the end of font.
                    if (entityEnd > entityStart) {
                        String mathMLEntity = font.substring(entityStart + 1, entityEnd);
                        char entityChar = WmiMathEntityNameMapper.getUnicodeCharacter(mathMLEntity);
                        // Gathered text can hold entities such as "&minus;" (7 characters) that
                        // the model counts as a single character. A known name therefore takes 1 +
                        // 5 = 6 off the caret. An unmapped name keeps its letters, so only the '&'
                        // and ';' are taken off.
                        if (entityChar == '\0') {
                            correctedOffset -= 2;
                        } else {
                            correctedOffset -= 1 + mathMLEntity.length();
                        }
                    }
                }
            }
        }
        return correctedOffset;
    }


    public static boolean isMathSymbol(String symbol) {
        boolean isMathSymbol = false;
        // Only single-character strings can be math symbols.
        if(symbol.length() == 1) {
            char symbolChar = symbol.charAt(0);
            isMathSymbol = isMathSymbol(symbolChar);
        }
        return isMathSymbol;
    }
    /**
     * Return true if this is a special math symbol.
     * @param c
     * @return
     */
    public static boolean isMathSymbol(char c) {
        boolean isMathSym = false;
        if((c >= 0x0370) && (c <= 0x04ff)) {
            isMathSym = true;
        }
        else if((c >= 0x0080) && (c <= 0x00bf)) {
            isMathSym = true;
        }
        else if((c >= 0x2000) && (c <= 0x206F)) {
            isMathSym = true;
        }
        else if((c >= 0x2100) && (c <= 0x218F)) {
            isMathSym = true;
        }
        else if((c >= 0x2190) && (c <= 0x22ff)) {
            isMathSym = true;
        }
        else if((c >= 0x2600) && (c <= 0x26ff)) {
            isMathSym = true;
        }
        else if((c >= 0x27C0) && (c <= 0x27EB)) {
            // this range is not treated as math symbols
            isMathSym = false;
        }
        else if((c >= 0x2A00) && (c <= 0x2AFF)){
            isMathSym = true;
        }
        else if((c >= 0x300A) && (c <=0x300B)){
            isMathSym = true;
        }
		else if((c >= 0xe000) && (c <=0xf8ff)) {
			// Private Use Area
			isMathSym = true;
		}

        return isMathSym;
    }

    /**
     * Re-tokenize a text model at the position specified by the given offset.
     * @param model The WmiTextModel which has been changed.  The content of
     *              this model will be reparsed, and any result may supersede
     *              this model.
     * @param offset The caret offset within the text model.
     * @return A new WmiModelPosition representing a startPosition for caret.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static WmiModelPosition retokenize(WmiTextModel model, int offset) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        return retokenize(model, offset, true);
    }

    /**
     * Retokenize a text model together with the adjacent tokens of its row
     * that have compatible attributes.
     * <p/>
     * The general algorithm goes something like this:
     * <p/>
     * 1) Detach any scripts whose base is being retokenized and, if requested,
     * expand nested rows that carry no semantics.
     * 2) Remove empty models and gather the text of the compatible tokens.
     * 3) Tokenize the gathered text and replace the old tokens with the result,
     * restoring semantic operators and applying the syntax replacements.
     * 4) Reset the caret position, match brackets and reattach the scripts.
     *
     * @param textModel The text model which has been changed
     * @param offset The caret offset within the text model
     * @param flatten Whether nested rows are expanded first
     * @return The new caret position, or null if none was found
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static WmiModelPosition retokenize(WmiTextModel textModel,
                                              int offset, boolean flatten)
            throws WmiNoReadAccessException,
                   WmiNoWriteAccessException,
                   WmiModelIndexOutOfBoundsException {

        WmiModelPosition newPosition = null;

        WmiMathWrapperModel wrapperModel = (WmiMathWrapperModel) WmiModelUtil.findAncestorOfTag(
            textModel,
            WmiModelTag.MATH);
        // Without a MATH ancestor there is no wrapper to rebuild, and the caret position is
        // returned unchanged.
        if (wrapperModel == null || isSpecialCharacterModel(textModel)) {
            // If it is a special character(like, e = 2.718), there is no need to do retokenize.
            return new WmiModelPosition(textModel, offset);
        }
        if (textModel.getTag() == WmiModelTag.MATH_TEXT && textModel.getLength() > 0 ) {
            // Special case method exit -- text entered into text model is left alone.
            return new WmiModelPosition(textModel, offset);
        }

        // Step 1. Get the "parent" model.
        ArrayList scripts = detachScripts(textModel);
        if (flatten) {
            expandNestedRows(textModel);
        }

        // The parent is read only after scripts are detached and rows are expanded, since
        // expansion can move textModel into its grandparent.
        WmiCompositeModel parent = textModel.getParent();

        // Remove any empty models that are not the textModel.
        pruneEmptyModels(parent, textModel);

        // Now go gather up its children (tokens) into a single string...
        RetokenizeContext retokenizeContext = new RetokenizeContext();
        retokenizeContext.offset = offset;

        getAttributes(textModel, wrapperModel, retokenizeContext);

        String content = getContent(parent, textModel, retokenizeContext);

        // Step 2. Pass stuff to tokenize()...
        retokenizeContext.wrapper = wrapperModel;

        doReplacement(textModel, parent, content, retokenizeContext);

        // Step 3. Reset the caret.
        if (retokenizeContext.posModel != null) {
            newPosition = new WmiModelPosition(retokenizeContext.posModel, retokenizeContext.posOffset);
            wrapperModel = (WmiMathWrapperModel)WmiModelUtil.findAncestorOfTag(retokenizeContext.posModel, WmiModelTag.MATH);
            // Brackets are matched while scripts are still detached, and the scripts are
            // reattached only when a caret model was found.
            newPosition = BracketMatcher.matchBrackets(wrapperModel, scripts, newPosition);

            reattachScripts(scripts);
        }
        return newPosition;
    }

    private static void doReplacement(WmiTextModel textModel,
                                      WmiCompositeModel parent, String content,
                                      RetokenizeContext retokenizeContext)
        throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException, WmiNoReadAccessException {
        WmiMathContext context = WmiMathWrapperModel.createContext(
            textModel.getAttributesForRead());
        context.enableSyntaxMapping(false);

        int[] tmp = new int[1];
        tmp[0] = retokenizeContext.adjustedOffset;
        // startIndex 0 means the gathered text begins the row, so a leading minus becomes unary.
        retokenizeContext.wrapper = tokenize(textModel.getDocument(), context,
                                             content.toString(), tmp,
                                             null, null, retokenizeContext.startIndex == 0);
        retokenizeContext.adjustedOffset = tmp[0];

        // Step 4. Reconcile special characters (i.e., replacements).
        WmiCompositeModel rep = retokenizeContext.wrapper;
        int numChildren = rep.getChildCount();
        // tokenize always wraps its tokens in one inline row, so this normally unwraps that row
        // and splices its children directly into the parent.
        if (numChildren == 1 && retokenizeContext.wrapper.getChild(0) instanceof WmiCompositeModel) {
            // strip out one level of nested rows.  All of them should have been removed
            // in the general case, but if there is a nested row
            // then at least strip out one layer so we don't keep
            // nesting rows on top of rows.
            rep = (WmiCompositeModel) retokenizeContext.wrapper.getChild(0);
            numChildren = rep.getChildCount();
        }

        // An empty result is replaced by an empty identifier, so replaceChildren always has at
        // least one model and the caret has somewhere to go.
        if (numChildren == 0) {
            WmiMathDocumentModel doc = rep.getDocument();
            WmiModel idModel = new WmiIdentifierModel(doc, "", "", context, false);
            rep.appendChild(idModel);
            numChildren = 1;
        }

        // Several tokens can't stand in one place of a fraction, root or script: they go into a
        // row there, as typed tokens do.
        if (numChildren > 1 && parent.getTag() != WmiModelTag.MATH_ROW) {
            MathInsertUtil.ensureParentMathRow(new WmiModelPosition(textModel, 0));
            parent = textModel.getParent();
            retokenizeContext.startIndex = retokenizeContext.endIndex = 0;
        }

        // -- build the replacement set children
        int len = 0;
        int check = 0;
        WmiModel[] replacementArray = new WmiModel[numChildren];
        for (int i = 0; i < numChildren; i++) {
            WmiModel r = rep.getChild(i);
            replacementArray[i] = r;

            int rlen = 1;
            if (!(r instanceof WmiMathSpaceModel) && r instanceof WmiTextModel) {
                WmiTextModel rm = (WmiTextModel) r;
                String replacement = rm.getText();
                // A bare U+2212 operator gets neither semantic restoration, replaceMap nor entity
                // conversion here.
                if (!replacement.equals("\u2212") && //U+2212 -> MINUS SIGN
                        ((r.getTag() == WmiModelTag.MATH_OPERATOR))) {
                    int oplen = replacement.length();
                    boolean hasSemanticReplacement = false;
                    // Semantic entries are consumed in order, three at a time. An entry applies
                    // only if its recorded offset equals the running length len. Once the offset
                    // matches, the entry is used up even if its text differs, and then only the
                    // current text is written back.
                    if (check < retokenizeContext.semantics.size()) {
                        Integer pos = (Integer) retokenizeContext.semantics.get(check);
                        if (pos.intValue() == len) {
                            String delta = (String) retokenizeContext.semantics.get(check + 1);
                            if (delta.equals(replacement)) {
                                replacement = (String) retokenizeContext.semantics.get(check + 2);
                                hasSemanticReplacement = true;
                            }
                            check += 3;

                            // restore the semantic text recorded for this
                            // operator
                            rm.replaceText(replacement, 0, oplen);
                           ((WmiMathOperatorModel) rm).configureStrings(replacement, context);
                        }
                    }

                    // Identity entries such as ":-" and ".." leave the text as it is, with no
                    // offset change.
                    String replace = (String) replaceMap.get(replacement);
                    if (replace != null) {
                        rm.replaceText(replace, 0, replacement.length());
                        // The caret moves by the length difference, for example "<=" of length 2
                        // replaced by one character moves it back by 1.
                        retokenizeContext.adjustedOffset += replace.length() - oplen;
                        replacement = replace;
                    }

                    if (!hasSemanticReplacement) {
                        // The entity form is used only for a single non-ASCII operator without a
                        // semantic label, and only when a MathML name is known.
                        if (replacement.length() == 1) {
                            char ch = replacement.charAt(0);
                            if (ch > 127) {
                                // if there are no semantics for this character
                                // and a MathML entity is known for it,
                                // use the entity
                                String mathmlentity = MathMLEntityMap.getMathMLName(replacement.charAt(0));
                                if (mathmlentity != null) {
                                    rm.replaceText("&" + mathmlentity + ";", 0, replacement.length());
                                }
                            }
                        }
                    }

                }

                rlen = rm.getLength();
            }

            // calculate where caret should be positioned...
            len += rlen;
            if (retokenizeContext.attributeMask != 0) {
                WmiAttributeSet attr = r.getAttributes();
                if (attr instanceof WmiFontAttributeSet) {
                    WmiFontAttributeSet fontAttr = (WmiFontAttributeSet) attr;
                    int ext_style = fontAttr.getExtendedStyle();
                    // Bits in the mask are forced to the target's values and other bits are kept.
                    // For example, mask 0b0011, set 0b0001 and style 0b0110 give 0b0101.
                    ext_style = (ext_style & ~retokenizeContext.attributeMask) | retokenizeContext.setAttributes;
                    fontAttr.setExtendedStyle(ext_style);
                    r.setAttributes(fontAttr);
                }
            }
            // The caret offset is consumed child by child. With child lengths 2, 1, 3 and offset
            // 4, the caret lands at offset 1 of the third child. Because the test is strict, an
            // offset of 2 stays at the end of the first child.
            if (rlen < retokenizeContext.adjustedOffset) {
                retokenizeContext.adjustedOffset -= rlen;
            } else if (retokenizeContext.adjustedOffset >= 0 && retokenizeContext.posModel == null) {
                retokenizeContext.posModel = r;
                retokenizeContext.posOffset = retokenizeContext.adjustedOffset;

                // If the model is a linebreak math space, place the caret
                // at its start
                if (isLinebreakingMSpace(r)) {
                    retokenizeContext.posOffset = 0;
                }
            }

        }
        // startIndex and endIndex are inclusive, so endIndex - startIndex + 1 old children are
        // replaced.
        parent.replaceChildren(replacementArray, retokenizeContext.startIndex,
                               (retokenizeContext.endIndex - retokenizeContext.startIndex) + 1);
        WmiInsertGenericMathCommand.refreshSemantics(parent);

        // Step 5. Clean up the parent.
        removeEmptyModels(parent, retokenizeContext.posModel);
    }


    private static void getAttributes(WmiTextModel textModel,
                                      WmiMathWrapperModel wrapperModel,
                                      RetokenizeContext retokenizeContext) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet attr = textModel.getAttributesForRead();
        if (attr instanceof WmiMathAttributeSet) {
            WmiMathAttributeSet mathAttr = (WmiMathAttributeSet) attr;
            retokenizeContext.extStyle = mathAttr.getExtendedStyle();
            int proto = getPrototype(textModel, retokenizeContext.extStyle);
            if ((retokenizeContext.extStyle & 0x800) != 0) {
                // if this was dirty, then we should consider the
                // attributes of wrapper model as the prototype
                if (textModel.getLength() == 0) {
                    // this should only be the case when there is no
                    // text (i.e. when a model has been newly inserted
                    // and it is considered dirty)
                    WmiFontAttributeSet wrapperAttrs = (WmiFontAttributeSet) wrapperModel.getAttributesForRead();
                    textModel.addAttributes(wrapperAttrs);
                    // With the wrapper style used as both style and prototype, the mask computed
                    // below is 0.
                    proto = retokenizeContext.extStyle = wrapperAttrs.getExtendedStyle();

                }
            }

            // extended style bits that are carried over to the retokenized models
            int significant = 39;
            // Only style bits in which the target differs from its prototype are forced onto the
            // new tokens, restricted to the bits in significant. If the style equals the prototype
            // the mask is 0 and doReplacement rewrites no styles.
            retokenizeContext.attributeMask = (retokenizeContext.extStyle ^ proto) & significant;
            retokenizeContext.setAttributes = (retokenizeContext.extStyle) & significant;
        }
    }

    private static String getContent(WmiCompositeModel parent,
                                   WmiTextModel textModel,
                                   RetokenizeContext retokenizeContext) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // we begin at the edit position
        retokenizeContext.targetIndex = parent.indexOf(textModel);
        retokenizeContext.startIndex = retokenizeContext.targetIndex;
        retokenizeContext.endIndex = retokenizeContext.targetIndex;
        retokenizeContext.size = parent.getChildCount();

        // An offset of -1 places the caret at the end of the text model.
        if (retokenizeContext.offset == -1) {
            retokenizeContext.offset = textModel.getLength();
        }

        if (parent.getTag() == WmiModelTag.MATH_ROW) {
            // We only want to compare and combine tokens in the same row.

            AttributeCompareContext compareContext = new AttributeCompareContext(
                parent,
                retokenizeContext.targetIndex, retokenizeContext.offset);
            // The mask from getAttributes seeds the comparison, so getAttributes must run before
            // this. Each compatible neighbour may add its own significant bits, and the
            // accumulated set becomes the final mask.
            compareContext.significantAttributes = retokenizeContext.attributeMask;
            while (retokenizeContext.startIndex > 0) {
                int index = retokenizeContext.startIndex - 1;
                if (compatibleAttributes(compareContext, index)) {
                    retokenizeContext.startIndex--;
                } else {
                    break;
                }
            }
            while (retokenizeContext.endIndex < (retokenizeContext.size-1)) {
                int index = retokenizeContext.endIndex + 1;
                if (compatibleAttributes(compareContext, index)) {
                    retokenizeContext.endIndex++;
                } else {
                    break;
                }
            }
            retokenizeContext.attributeMask = compareContext.significantAttributes;
            retokenizeContext.setAttributes &= retokenizeContext.attributeMask;
        }

        StringBuffer buf = new StringBuffer();
        for (int i = retokenizeContext.startIndex; i <= retokenizeContext.endIndex; i++) {
            WmiModel child = parent.getChild(i);
            // Spaces are tested before text models, so a space contributes "\n" or " " rather than
            // its text. A space before the target counts as one caret position.
            if (child instanceof WmiMathSpaceModel) {
                if (isLinebreakingMSpace(child)) {
                    buf.append("\n");
                } else {
                    buf.append(" ");
                }
                if (i < retokenizeContext.targetIndex) {
                    retokenizeContext.adjustedOffset++;
                }
            } else if (child instanceof WmiTextModel) {
                String content = ((WmiTextModel)child).getText();
                buf.append(content);
                if (child instanceof WmiMathOperatorModel) {
                    String semantics = ((WmiMathOperatorModel) child).getSemanticLabel();
                    if (semantics != null) {
                        if (isValidLabel(semantics, content)) {
                            // The offset is the running position at the start of this child. It is
                            // only in caret units while the child lies before the target.
                            retokenizeContext.semantics.add(new Integer(retokenizeContext.adjustedOffset));
                            retokenizeContext.semantics.add(content);
                            retokenizeContext.semantics.add(semantics);
                        }
                    }
                }
                if (i < retokenizeContext.targetIndex) {
                    retokenizeContext.adjustedOffset += content.length();
                } else if (i == retokenizeContext.targetIndex) {
                    // adjustedOffset ends as the text length before the target plus the caret
                    // offset in it, for example "x", "+", "y" with the caret at 1 in "y" gives 3.
                    retokenizeContext.adjustedOffset += retokenizeContext.offset;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Remove empty identifiers from a row, except the given target child,
     * as long as more than one child remains.
     *
     * @param composite
     * @param targetChild
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private static void removeEmptyModels(WmiCompositeModel composite, WmiModel targetChild)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModelTag tag = composite.getTag();
        if (tag == WmiModelTag.MATH_ROW) {
            int count = composite.getChildCount();
            // Removing backwards keeps the unvisited indices valid. The count check always leaves
            // at least one child.
            for (int i = count-1; i >= 0; i--) {
                WmiModel child = composite.getChild(i);

                if (count > 1 && child.getTag() == WmiModelTag.MATH_IDENTIFIER && ((WmiTextModel)child).getLength() == 0 && targetChild != child) {
                    composite.removeChild(i);
                    count--;
                }
            }
        }
    }

    private static boolean isValidLabel(String semanticLabel, String content) {
        boolean isValid = false;
        if (semanticLabel != null  && content != null && semanticLabel.length() > 1) {
            char first = semanticLabel.charAt(0);
            char last = semanticLabel.charAt(semanticLabel.length() - 1);
            // For example, a label "&minus;" is kept only for a one-character operator.
            isValid = (content.length() == 1) && (first == '&') && (last == ';');
        }
        return isValid;
    }

    /**
     * Call Retokenize on all the models in a list
     *
     * @param retokenizeList
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static void retokenize(List retokenizeList) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        for (int i = 0; i < retokenizeList.size(); i++) {
            WmiModelPosition modelPosition = (WmiModelPosition) retokenizeList.get(i);
            WmiModel model = modelPosition.getModel();
            WmiCompositeModel parent = model.getParent();
            // An earlier retokenize in this loop may already have replaced this model, and then it
            // is skipped.
            if (parent.indexOf(model) != -1) {
                retokenize(modelPosition);
            }
        }
    }


    /**
     * Retokenize the model at the position of the given marker.  If the
     * marker is on a composite model, the text model preceding it is
     * retokenized instead.
     *
     * @param marker
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static WmiModelPosition retokenize(WmiPositionMarker marker)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
                   WmiModelIndexOutOfBoundsException {

        WmiModelPosition newPosition = null;

        WmiView markerView = marker != null ? marker.getView() : null;
        WmiModel model = markerView != null ? markerView.getModel() : null;
        int offset = marker != null ? marker.getOffset() : 0;

        if (markerView instanceof WmiTextView) {
            // The marker offset is relative to the view, which may start partway into the model.
            offset += ((WmiTextView) markerView).getStartOffset();
        }

        if (model instanceof WmiTextModel) {
            newPosition = retokenize((WmiTextModel) model, offset);
        } else if (model instanceof WmiCompositeModel) {
            WmiCompositeModel parent = model.getParent();
            int index = parent != null ? parent.indexOf(model) : -1;

            WmiModel textChild = null;
            boolean fromAheadAdjacent = false;
            offset = 0;
            if (index > 0 && !fromAheadAdjacent) {
                textChild = parent.getChild(index - 1);
                // The caret goes at the end of the preceding text model, because -1 means "end of
                // text" in getContent.
                offset = -1;
            } else if (index < parent.getChildCount() - 1) {
                if (fromAheadAdjacent) {
                    textChild = parent.getChild(index + 1);
                    offset = 0;
                }
            }

            if (textChild instanceof WmiTextModel) {
                newPosition = retokenize((WmiTextModel) textChild, offset);
            }
        }
        return newPosition;
    }

    /**
     * Retokenize the model at the given position.  If the position is on a
     * composite model, the text model preceding it is retokenized instead.
     *
     * @param current
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static WmiModelPosition retokenize(WmiModelPosition current)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
                   WmiModelIndexOutOfBoundsException {

        WmiModelPosition newPosition = null;

        WmiModel model = current.getModel();
        int offset = current.getOffset();

        if (model instanceof WmiTextModel) {
            newPosition = retokenize((WmiTextModel) model, offset);
        } else if (model instanceof WmiCompositeModel) {
            WmiCompositeModel parent = model.getParent();
            int index = parent != null ? parent.indexOf(model) : -1;

            WmiModel textChild = null;
            offset = 0;
            if (index > 0 && offset == 0) {
                textChild = parent.getChild(index - 1);
                offset = -1;
            } else if (index < parent.getChildCount() - 1 && offset != 0) {
                textChild = parent.getChild(index + 1);
                offset = 0;
            }

            if (textChild instanceof WmiTextModel) {
                newPosition = retokenize((WmiTextModel) textChild, offset);
            }
        }
        return newPosition;
    }

    private static void expandNestedRows(WmiTextModel textModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiCompositeModel parent = textModel.getParent();
        if (parent != null && parent.getTag() == WmiModelTag.MATH_ROW) {
            // Nested rows are expanded in the parent and in an enclosing row, but a row carrying
            // msemantics is always kept.
            expandChildRows(parent);

            // the enclosing row may hold nested rows as well
            WmiCompositeModel grandParent = parent.getParent();
            if (grandParent != null && grandParent.getTag() == WmiModelTag.MATH_ROW) {
                expandChildRows(grandParent);
                if (grandParent.indexOf(parent) < 0) {
                    parent = grandParent;
                }
            }
        }

    }

    private static void pruneEmptyModels(WmiCompositeModel composite, WmiTextModel textModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiModelTag tag = composite != null ? composite.getTag() : null;
        if (tag == WmiModelTag.MATH_ROW) {
            int count = composite.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                WmiModel child = composite.getChild(i);
                if (WmiModelUtil.isEmptyModel(child, textModel)) {
                    try {
                        composite.removeChild(i);
                    } catch (WmiModelIndexOutOfBoundsException e) {
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
    }

    private static void expandChildRows(WmiCompositeModel composite)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        int count = composite.getChildCount();
        // Working backwards lets one child be replaced by several without shifting the unvisited
        // indices.
        for (int i = count - 1; i >= 0; i--) {
            WmiModel child = composite.getChild(i);
            if (child != null && child.getTag() == WmiModelTag.MATH_ROW) {
                WmiInlineMathModel row = (WmiInlineMathModel) child;
                WmiAttributeSet attrs = row.getAttributesForRead();
                if (attrs.getAttribute(
                        "Typesetting:-msemantics") == null) {

                    int rowCount = row.getChildCount();
                    WmiModel[] replacementArray = new WmiModel[rowCount];
                    for (int j = 0; j < rowCount; j++) {
                        replacementArray[j] = row.getChild(j);
                    }

                    try {
                        composite.replaceChildren(replacementArray, i, 1);
                    } catch (WmiModelIndexOutOfBoundsException e) {
                        WmiErrorLog.log(e);
                    }

                }
            }
        }
    }

    private static ArrayList detachScripts(WmiModel m)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ArrayList detachedScripts = new ArrayList();
        detachScripts(m, detachedScripts);

        WmiCompositeModel parent = m.getParent();
        if (parent != null && parent.getTag() == WmiModelTag.MATH_ROW) {
            int index = parent.indexOf(m);
            int count = parent.getChildCount();
            // If neither the model nor its baseline ancestors is a script base, the following
            // siblings are searched, and the search stops at the first one that yields a script.
            while (detachedScripts.size() == 0 && ++index < count) {
                detachScripts(parent.getChild(index), detachedScripts);
            }
        }

        return detachedScripts;
    }

    private static void detachScripts(WmiModel model, ArrayList detachedScripts)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiCompositeModel script = null;
        if (isScript(model)) {
            script = (WmiCompositeModel) model;
            doScriptDetachment(script);
        } else {
            WmiCompositeModel parent = model.getParent();
            // The climb continues only while the model sits on its parent's baseline: anywhere in
            // a row or fence, or as the first child (the base) of a script.
            while (sharesCommonBaseline(model, parent)) {
                if (isScript(parent)) {
                    doScriptDetachment(parent);
                    script = parent;
                    break;
                }

                model = parent;
                parent = model.getParent();
            }
        }
        if (script != null) {
            detachedScripts.add(script);
        }
    }

    private static boolean sharesCommonBaseline(WmiModel m,
                                                WmiCompositeModel parent)
            throws WmiNoReadAccessException {

        boolean sharesBaseline = false;
        WmiModelTag parentTag = parent != null ? parent.getTag() : null;
        if (parentTag == WmiModelTag.MATH_ROW ||
            parentTag == WmiModelTag.MATH_FENCED) {
            sharesBaseline = true;
        } else if (parentTag == WmiModelTag.MATH_SUBSCRIPT ||
                   parentTag == WmiModelTag.MATH_SUPERSCRIPT ||
                   parentTag == WmiModelTag.MATH_SUB_SUP) {
            WmiModel firstChild = parent.getChild(0);
            sharesBaseline = (firstChild == m);
        }
        return sharesBaseline;
    }

    public static void doScriptDetachment(WmiCompositeModel scriptModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Moves the base of the script out into the enclosing row, in front
        // of the script, and leaves an empty identifier in its place, so the
        // base can be retokenized with its neighbours.  reattachScripts puts
        // it back afterwards.
        WmiMathDocumentModel documentModel = scriptModel.getDocument();
        WmiCompositeModel parent = scriptModel.getParent();
        // A script outside a row is first wrapped in a new row, so its base can be placed beside
        // it.
        if (!parent.getTag().equals(WmiModelTag.MATH_ROW)) {
            int index = parent.indexOf(scriptModel);
            WmiInlineMathModel row = new WmiInlineMathModel(documentModel);

            row.appendChild(scriptModel);
            try {
                parent.replaceChild(row, index);
            } catch (WmiNoWriteAccessException noe) {
                WmiErrorLog.log(noe);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }

            parent = row;
        }

        int index = parent.indexOf(scriptModel);

        if (index >= 0) {
            WmiModel base = scriptModel.getChild(0);
            // The empty identifier keeps the base slot filled and takes the script's attributes.
            // reattachScripts later swaps the real base back in.
            WmiIdentifierModel p = new WmiIdentifierModel(scriptModel.getDocument(),
                                                        "", "", 
                                                        (WmiFontAttributeSet)scriptModel.getAttributes(),
                                                        false);
            try {
                scriptModel.replaceChild(p, 0);
                // A plain row base is spliced in as its children so they merge with their
                // neighbours. A row marked "donotprune" is inserted whole.
                if (base.getTag() == WmiModelTag.MATH_ROW && 
                    (base.getAttributesForRead().getAttribute("Typesetting:-msemantics") == null ||
                     !base.getAttributesForRead().getAttribute("Typesetting:-msemantics").equals("donotprune"))) {
                    WmiCompositeModel baseComposite = (WmiCompositeModel)base;
                    int count = baseComposite.getChildCount();
                    WmiModel[] children = new WmiModel[count];
                    for (int i=0; i<count; i++) {
                        children[i] = baseComposite.getChild(i);
                    }
                    // Inserting at the script's own index places the base directly before the
                    // script.
                    parent.addChildren(children, index);
                } else {
                    parent.addChild(base, index);
                }
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    private static boolean isScript(WmiModel m) {
        WmiModelTag tag = m != null ? m.getTag() : null;
        return (tag == WmiModelTag.MATH_SUBSCRIPT ||
                tag == WmiModelTag.MATH_SUPERSCRIPT ||
                tag == WmiModelTag.MATH_SUB_SUP);
    }

    private static void reattachScripts(ArrayList scripts)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        final int count = scripts.size();
        for (int i = 0; i < count; i++) {
            WmiCompositeModel script = (WmiCompositeModel) scripts.get(i);
            reattachScripts(script);
        }
    }

    private static void reattachScripts(WmiCompositeModel script)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        final WmiCompositeModel parent = script.getParent();
        int index = parent.indexOf(script);
        if (index > 0) {
            WmiModel base = parent.getChild(index - 1);
            WmiCompositeModel baseParent = base.getParent();
            // The search descends through plain rows to their last child, so only the last token
            // before the script becomes the base. For example, a base retokenized into "2", " ",
            // "x" gets "x" back.
            while ( base != null &&
                    base.getTag() == WmiModelTag.MATH_ROW &&
                    (base.getAttributesForRead().getAttribute("Typesetting:-msemantics") == null ||
                    !base.getAttributesForRead().getAttribute("Typesetting:-msemantics").equals("donotprune")) ) {
                baseParent = (WmiCompositeModel)base;
                base = baseParent.getChild(baseParent.getChildCount()-1);
            }
            if (base != null) {
                try {
                    baseParent.removeChild(base);
                    script.replaceChild(base, 0);
                } catch (WmiModelIndexOutOfBoundsException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
    }
    
    private static boolean isSpecialCharacterModel(WmiTextModel wmiTextModel) throws WmiNoReadAccessException{
        // we check whether the text model is 'd', 'e' , 'i', 'j, 'I'. They are special symbol that we can not retokenize.
        WmiModelTag tag = wmiTextModel != null ?wmiTextModel.getTag() : null;
        if(tag == WmiModelTag.MATH_OPERATOR) {
            String id = wmiTextModel.getText();
            if(id != null && (id.equals("d") || id.equals("e"))) {
                return  true; 
            }
        }
        if(tag == WmiModelTag.MATH_NUMERIC) {
            String id = wmiTextModel.getText();
            if(id != null && (id.equals("i") || id.equals("j") || id.equals("I"))) {
                return  true; 
            }
        }
        
        return false;
    }

    /**
     * Checks whether the index'th child of the compared row can be
     * retokenized together with the reference model of <code>context</code>.
     * Token models must have attributes compatible with those of the
     * reference; other text models must be empty.
     *
     * @param context
     * @param index
     * @return
     * @throws WmiNoReadAccessException
     */
    private static boolean compatibleAttributes(AttributeCompareContext context, int index)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiModel m = context.parent.getChild(index);
        WmiModel base = context.reference;
        WmiModelTag tag = m != null ? m.getTag() : null;
        // Only token models can merge, and only if they have no msemantics and are not special
        // characters.
        if (tag == WmiModelTag.MATH_IDENTIFIER ||
            tag == WmiModelTag.MATH_OPERATOR ||
            tag == WmiModelTag.MATH_NUMERIC ||
            tag == WmiModelTag.MATH_STRING ||
            tag == WmiModelTag.MATH_TEXT) {

            WmiAttributeSet attr = m.getAttributesForRead();
            WmiAttributeSet baseAttr = base.getAttributesForRead();
            if (attr instanceof WmiMathAttributeSet) {
                if (attr.getAttribute("Typesetting:-msemantics") != null) {
                    return false;
                }

                if (isSpecialCharacterModel((WmiTextModel)m)) {
                    return false;
                }

                // if they blow away the attributes, take the attributes of the
                // focussed text model
                if (baseAttr == null) {
                    // A reference without attributes takes this model's attributes, which changes
                    // the reference model itself.
                    base.setAttributes(attr);
                    return true;
                } else if (baseAttr instanceof WmiMathAttributeSet) {
                    // Style bits in which this model differs from its
                    // prototype override the prototype and are significant.
                    // Only bits significant for this model or for previously
                    // compared models are compared.
                    WmiMathAttributeSet baseMathAttr = (WmiMathAttributeSet) baseAttr;
                    WmiMathAttributeSet mathAttr = (WmiMathAttributeSet) attr;
                    int ext_style = mathAttr.getExtendedStyle();
                    int proto = getPrototype(m, ext_style);
                    int baseExtStyle = baseMathAttr.getExtendedStyle();

                    int significant = ext_style ^ proto;
                    // Bits that neither this model nor any earlier compared model marks as
                    // significant are ignored.
                    int ignore = ~(context.significantAttributes | significant);

                    // Check face name
                    if (!baseMathAttr.getFamily().equals(mathAttr.getFamily())) {
                        return false; // face mismatch
                    }

                    // Check size
                    if (baseMathAttr.getSize() != mathAttr.getSize()) {
                        return false; // size mismatch
                    }

                    // Check the style; the bits 0x740 are never compared
                    int mask = ~(0x740 | ignore);

                    if (((baseExtStyle ^ ext_style) & mask) != 0) {
                        return false; // style mismatch
                    }

                    // Check front color
                    if (baseMathAttr.getForeground() != mathAttr.getForeground()) {
                        return false; // front color mismatch
                    }

                    // Check background color
                    if (baseMathAttr.isOpaque() &&
                        baseMathAttr.getBackground() != mathAttr.getBackground()) {
                        return false; // background color mismatch
                    }

                    // The accumulation changes the result of later calls, so the left and right
                    // scans in getContent depend on their order.
                    context.significantAttributes |= significant;
                    return true;
                }
            }
        } else if (m instanceof WmiTextModel && !isLinebreakingMSpace(m)) {
            // empty text models can be merged
            String value = ((WmiTextModel) m).getText();
            if (value == null || value.length() == 0) {
                return true;
            }
        }
        return false;
    }
    public static int getPrototype(WmiModel wmiModel, int extStyle) throws WmiNoReadAccessException {
        return WmiAbstractMathTokenModel.getPrototype(wmiModel, extStyle);
    }

    private static class AttributeCompareContext {

        private WmiTextModel reference;
        private int referenceIndex;
        private WmiCompositeModel parent;
        private int significantAttributes = 0;

        private AttributeCompareContext(final WmiCompositeModel composite, int index, int offset)
                throws WmiNoReadAccessException {

            this.parent = composite;
            referenceIndex = index;
            reference = (WmiTextModel) parent.getChild(referenceIndex);
        }

    }

    private static class OperatorMap {
        private static final Object DEFAULT_OPERATOR_MARKER = Boolean.TRUE;

        private WmiUnicodeMapper operatorMapper = new WmiUnicodeMapper();

        private void add(char ch) {
            // Adding a single character never replaces an existing entry. Duplicates are no-ops,
            // and a character that already has pairs keeps them.
            Object value = operatorMapper.get(ch);
            if (value == null) {
                operatorMapper.put(ch, DEFAULT_OPERATOR_MARKER);
            }
        }

        private void remove(char ch) {
            // This removes the character together with all of its two-character pairs.
            operatorMapper.put(ch, null);
        }

        private void add(char ch1, char ch2) {
            Object value = operatorMapper.get(ch1);
            // A character with pairs is stored as a nested mapper, and contains(ch) still reports
            // it as an operator because the entry is non-null.
            if (value == null || value == DEFAULT_OPERATOR_MARKER) {
                value = new WmiUnicodeMapper();
                operatorMapper.put(ch1, value);
            }

            ((WmiUnicodeMapper) value).put(ch2, DEFAULT_OPERATOR_MARKER);
        }

        private boolean contains(char ch) {
            boolean contains = false;
            if (operatorMapper.get(ch) != null) {
                contains = true;
            }
            return contains;
        }

        private boolean contains(char ch1, char ch2) {
            boolean contains = false;
            Object value = operatorMapper.get(ch1);
            if (value instanceof WmiUnicodeMapper) {
                contains = ((WmiUnicodeMapper) value).get(ch2) != null;
            }
            return contains;
        }

    }

    public static abstract class PlaceholderFiller {

        public void appendPlaceholder(WmiInlineMathModel dest)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiModel model = createPlaceholder(dest.getDocument());

            // A null placeholder appends nothing.
            if (model != null) {
                dest.appendChild(model);
            }
        }

        public abstract WmiModel createPlaceholder(WmiMathDocumentModel mathDocument)
                throws WmiNoReadAccessException, WmiNoWriteAccessException;

    }

    /**
     * @return true if the character is an operator character
     */
    public static boolean isOperator(char ch) {
        return omap.contains(ch);
    }

    /**
     * @return true if this is a mspace with linebreak newline
     */
    public static boolean isLinebreakingMSpace(WmiModel model)
            throws WmiNoReadAccessException {

        boolean match = false;
        if (model.getTag() == WmiModelTag.MATH_SPACE) {
            WmiMathSpaceModel.WmiMathSpaceAttributeSet set =
                (WmiMathSpaceModel.WmiMathSpaceAttributeSet)
                    model.getAttributesForRead();
            String linebreak = set.getLinebreak();
            // The set is built lazily on the first call.
            if (linebreakSet == null) {
                linebreakSet = new HashSet();
                linebreakSet.add("newline");
                linebreakSet.add("decreaseindentnewline");
                linebreakSet.add("increaseindentnewline");
                linebreakSet.add("indentingnewline");
                linebreakSet.add("firstprocnewline");
            }
            match = linebreakSet.contains(linebreak);
        }

        return match;
    }

    private static HashSet linebreakSet = null;

    public static boolean containsOperator(String contentString) {
        boolean hasOperator = false;
        for (int i=0, len=contentString.length(); i<len; i++) {
            char ch = contentString.charAt(i);
            // A '&' without a following ';' is tested as itself, and since '&' is an operator,
            // "a&b" returns true.
            if (ch == '&') {
                int entityEnd = contentString.indexOf(';', i);
                if (entityEnd >= 0) {
                    String name = contentString.substring(i+1, entityEnd);
                    ch = WmiMathEntityNameMapper.getUnicodeCharacter(name);
                    i = entityEnd;
                }
            }

            if (omap.contains(ch)) {
                hasOperator = true;
                break;
            }
        }
        return hasOperator;
    }


    /**
     * A structure for holding variables used in the retokenize method.
     */
    private static class RetokenizeContext {
        /**
         * startIndex and endIndex give the range of children of the parent
         * that are retokenized together.
         */
        public int startIndex = 0;
        public int endIndex = 0;

        /**
         * The offset within the token structure where the caret should be placed.
         */
        public int adjustedOffset = 0;

        /**
         * The mask used to modify attributes of the re-tokenized region.
         */
        public int attributeMask = 0;

        /**
         * The value to set the attributes to.  Masked by attributeMask.
         */
        public int setAttributes = 0;

        /**
         * The extended style of the target.
         */
        public int extStyle = 0;
        public int targetIndex = 0;
        public int size = 0;
        public int offset = 0;

        /**
         * A list containing three items per operator: an Integer offset, the
         * operator's text, and the semantic label which should be applied
         * at that offset.
         */
        public ArrayList semantics = new ArrayList();

        public WmiMathWrapperModel wrapper = null;
        public WmiModel posModel = null;
        public int posOffset = 0;
    }
}
