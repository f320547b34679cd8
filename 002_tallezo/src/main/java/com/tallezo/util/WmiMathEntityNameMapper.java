package com.tallezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Maps MathML entity names (without the surrounding '&amp;' and ';') to the
 * characters they stand for, and characters back to an entity name. The
 * table is read once from the resource MathMLEntities.properties beside this
 * class.
 */
public class WmiMathEntityNameMapper {

    private static final String ENTITY_RESOURCE = "MathMLEntities.properties";

    /**
     * Names written in place of the rule's choice for their characters, because the callers
     * look these names up: the content MathML export's operator, precedence and constant
     * tables (lt, ne, geq, and, Implies, sube, setmn, compfn, approx, verbar, empty, ...) and
     * its condition export (RightArrow); minus, not the editor's unary minus uminus0; macr, the
     * conjugate's bar, not OverBar.
     */
    private static final String PREFERRED_NAMES = " minus lt gt ne geq and or Implies equiv in notin sube setmn bigcap compfn approx verbar empty RightArrow macr ";

    private static final char INVISIBLE_OPERATORS_START = '\u2061';

    private static final char INVISIBLE_OPERATORS_END = '\u2063';

    /** Entity name to the characters it stands for (String). */
    private static HashMap nameToText = null;

    /** Character to the entity name written for it. */
    private static WmiUnicodeMapper charToName = null;

    private WmiMathEntityNameMapper() {
    }

    /**
     * Returns the table of entity names, each mapped to the characters (String) it
     * stands for. The table is shared and must not be changed.
     */
    static synchronized Map getEntityTable() {
        if (nameToText == null) {
            HashMap names = new HashMap();
            WmiUnicodeMapper chars = new WmiUnicodeMapper();
            Properties table = new Properties();
            InputStream in = WmiMathEntityNameMapper.class.getResourceAsStream(ENTITY_RESOURCE);
            if (in != null) {
                try {
                    table.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            for (Iterator it = table.keySet().iterator(); it.hasNext();) {
                String name = (String)it.next();
                String text = table.getProperty(name);
                names.put(name, text);
                if (text.length() == 1) {
                    // Where several names stand for one character, a name in PREFERRED_NAMES is
                    // written, otherwise the longest name (alphabetically first among equals),
                    // e.g. "PlusMinus" rather than "pm".
                    char ch = text.charAt(0);
                    String current = (String)chars.get(ch);
                    if (current == null || (PREFERRED_NAMES.indexOf(" " + current + " ") < 0
                            && (PREFERRED_NAMES.indexOf(" " + name + " ") >= 0 || name.length() > current.length()
                            || (name.length() == current.length() && name.compareTo(current) < 0)))) {
                        chars.put(ch, name);
                    }
                }
            }
            charToName = chars;
            nameToText = names;
        }
        return nameToText;
    }

    /**
     * @param ch a character.
     * @return the entity name of the character, or null if it has none.
     */
    public static String getEntityName(char ch) {
        getEntityTable();
        return (String)charToName.get(ch);
    }

    /**
     * @param name an entity name.
     * @return the character the entity stands for, or 0 if the name is unknown or
     *         does not stand for a single character.
     */
    public static char getUnicodeCharacter(String name) {
        String text = getUnicodeCharacterAsString(name);
        return (text != null && text.length() == 1) ? text.charAt(0) : 0;
    }

    /**
     * @param name an entity name.
     * @return the characters the entity stands for, or null if the name is unknown.
     */
    public static String getUnicodeCharacterAsString(String name) {
        String text = (name == null) ? null : (String)getEntityTable().get(name);
        return (text != null && text.length() > 0) ? text : null;
    }

    /**
     * @param ch a character.
     * @return true if the character has an entity name and is a math character:
     *         a math symbol, a Greek letter, an invisible operator (U+2061 to
     *         U+2063) or a character of the letterlike, arrow, math operator
     *         and technical symbol blocks. Other named characters, such as
     *         accented letters, are not math entities.
     */
    public static boolean isMathEntity(char ch) {
        if (getEntityName(ch) == null) {
            return false;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return Character.getType(ch) == Character.MATH_SYMBOL
                || (ch >= INVISIBLE_OPERATORS_START && ch <= INVISIBLE_OPERATORS_END)
                || block == Character.UnicodeBlock.GREEK
                || block == Character.UnicodeBlock.LETTERLIKE_SYMBOLS
                || block == Character.UnicodeBlock.ARROWS
                || block == Character.UnicodeBlock.MATHEMATICAL_OPERATORS
                || block == Character.UnicodeBlock.MISCELLANEOUS_TECHNICAL
                || block == Character.UnicodeBlock.MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A
                || block == Character.UnicodeBlock.MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B
                || block == Character.UnicodeBlock.SUPPLEMENTAL_ARROWS_A
                || block == Character.UnicodeBlock.SUPPLEMENTAL_ARROWS_B
                || block == Character.UnicodeBlock.SUPPLEMENTAL_MATHEMATICAL_OPERATORS;
    }

    /**
     * @param name an entity name.
     * @return true if the entity stands for a character that leaves no mark: a
     *         space, or an invisible operator such as InvisibleTimes or
     *         ApplyFunction.
     */
    public static boolean isNonMarkingEntity(String name) {
        String text = (name == null) ? null : (String)getEntityTable().get(name);
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int type = Character.getType(ch);
            if (!Character.isWhitespace(ch) && type != Character.SPACE_SEPARATOR && type != Character.FORMAT) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param name an entity name.
     * @return true if the name is a known entity that stands for no character.
     */
    public static boolean isEmptyEntity(String name) {
        String text = (name == null) ? null : (String)getEntityTable().get(name);
        return text != null && text.length() == 0;
    }
}
