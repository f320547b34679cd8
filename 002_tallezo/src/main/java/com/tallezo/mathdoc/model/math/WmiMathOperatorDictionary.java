package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.util.MathMLEntityMap;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The dictionary instantiated by this class is intended to capture the
 * attribute values listed in the MathML Operator Dictionary.  For documents
 * which have been created by hand coded MathML, the attributes commonly found
 * in the dictionary can be useful for displaying the MathML with proper
 * alignment.  Operators are kept in separate dictionaries for their prefix,
 * infix and postfix forms.
 */
public class WmiMathOperatorDictionary {
    /**
     * Each index also picks a bit in DictionaryEntry.set, so indices must stay below 32.
     * ATTRIBUTE_COUNT must equal the length of ATTRIBUTES.
     */
    private static final int FORM = 0;
    private static final int FENCE = 1;
    private static final int SEPARATOR = 2;
    private static final int LSPACE = 3;
    private static final int RSPACE = 4;
    private static final int STRETCHY = 5;
    private static final int SYMMETRIC = 6;
    private static final int MAXSIZE = 7;
    private static final int MINSIZE = 8;
    private static final int LARGEOP = 9;
    private static final int MOVABLELIMITS = 10;
    private static final int ACCENT = 11;
    private static final int ATTRIBUTE_COUNT = 12;


    /**
     * Order must match the FORM..ACCENT indices, which also index SHIFTS, MASKS and the bits of
     * set.
     */
    private static final String[] ATTRIBUTES =
            {"form", "fence", "separator", "lspace", "rspace", "stretchy",
             "symmetric", "maxsize", "minsize", "largeop", "movablelimits",
             "accent"
            };

    public static final int FORM_PREFIX = 0;
    public static final int FORM_INFIX = 1;
    public static final int FORM_POSTFIX = 2;

    private static final String[] FORMS =
            {"prefix", "infix", "postfix"};

    private static final int TRUE = 1;
    private static final int FALSE = 0;

    private static final int SPACE_ZERO = 0;
    private static final int SPACE_VERYVERYTHIN = 1;
    private static final int SPACE_VERYTHIN = 2;
    private static final int SPACE_THIN = 3;
    private static final int SPACE_MEDIUM = 4;
    private static final int SPACE_THICK = 5;
    private static final int SPACE_VERYTHICK = 6;

    /**
     * Order must match the SPACE_ constants, since packed values index this array.
     */
    private static final String[] SPACES =
            {"0em", "veryverythinmathspace", "verythinmathspace", "thinmathspace",
             "mediummathspace", "thickmathspace", "verythickmathspace"
            };


    /**
     * Bit layout of info, low to high: accent 1, movablelimits 2, largeop 3, symmetric 4, stretchy
     * 5, rspace 6-8, lspace 9-11, separator 12, fence 13, form 14-15, minsize 16-23, maxsize
     * 24-31. For example, infix form with a thickmathspace lspace packs to (1 << 14) | (5 << 9) =
     * 18944.
     */
    private static class DictionaryEntry {
        // All attribute values are packed into a single int; each attribute
        // occupies the bits given by its shift and mask.
        private static final int[] SHIFTS = {14, 13, 12, 9, 6, 5, 4, 24, 16, 3,
                                             2, 1};
        /**
         * Sizes get 8 bits, so only values 0 to 255 read back as given. The spaces get 3 bits,
         * which holds the seven SPACE_ values.
         */
        private static final int[] MASKS = {3, 1, 1, 7, 7, 1, 1, 255, 255, 1, 1,
                                            1};
        // One bit per attribute recording whether it was given a value.
        private int set = 0;
        private int info = 0;

        public DictionaryEntry(int[] attribs, boolean[] setFlags) {
            for (int i = 0; i < setFlags.length; i++) {
                if (setFlags[i]) {
                    setAttribute(i, attribs[i]);
                    set |= 1 << i;
                }
            }
        }

        private void setAttribute(int attr, int value) {
            // Fields are ORed in, never cleared, so each attribute must be written at most once
            // per entry. The constructor keeps to this.
            info |= (value << SHIFTS[attr]);
        }

        public boolean isSet(int attr) {
            if ((set & (1 << attr)) != 0) {
                return true;
            } else {
                return false;
            }
        }

        public int getAttribute(int attr) {
            return ((info >> SHIFTS[attr]) & MASKS[attr]);
        }
    }

    /**
     * Filled once by the static initializer and only read afterwards.
     */
    private static Map infix = null;
    private static Map prefix = null;
    private static Map postfix = null;
    private static final String RESOURCES =
            "com/tallezo/mathdoc/model/math/resources/operator_dictionary";

    /**
     * Attribute names, form names and space names share one map. A form or space value is looked
     * up here by its name.
     */
    private static Map createNameToIndexMap() {
        Map map = new HashMap();
        map.put("form", new Integer(FORM));
        map.put("fence", new Integer(FENCE));
        map.put("separator", new Integer(SEPARATOR));
        map.put("lspace", new Integer(LSPACE));
        map.put("rspace", new Integer(RSPACE));
        map.put("stretchy", new Integer(STRETCHY));
        map.put("symmetric", new Integer(SYMMETRIC));
        map.put("maxsize", new Integer(MAXSIZE));
        map.put("minsize", new Integer(MINSIZE));
        map.put("largeop", new Integer(LARGEOP));
        map.put("movablelimits", new Integer(MOVABLELIMITS));
        map.put("accent", new Integer(ACCENT));

        map.put("infix", new Integer(FORM_INFIX));
        map.put("prefix", new Integer(FORM_PREFIX));
        map.put("postfix", new Integer(FORM_POSTFIX));

        map.put("0em", new Integer(SPACE_ZERO));
        map.put("veryverythinmathspace", new Integer(SPACE_VERYVERYTHIN));
        map.put("verythinmathspace", new Integer(SPACE_VERYTHIN));
        map.put("thinmathspace", new Integer(SPACE_THIN));
        map.put("mediummathspace", new Integer(SPACE_MEDIUM));
        map.put("thickmathspace", new Integer(SPACE_THICK));
        map.put("verythickmathspace", new Integer(SPACE_VERYTHICK));

        return map;
    }

    private static void buildOperatorDictionary(Map nameToIndexMap) {
        ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES);
        // An operator may be listed once for each of its allowable forms
        // (infix, prefix, or postfix), so these forms are kept in separate
        // dictionaries.
        infix = new HashMap();
        prefix = new HashMap();
        postfix = new HashMap();
        Enumeration keys = bundle.getKeys();
        // Each key is an operator name; its value is a comma separated list of
        // attribute sets, one per form, each made of space separated
        // name=value pairs.
        while (keys.hasMoreElements()) {
            String op = (String) keys.nextElement();
            String attribs = bundle.getString(op);
            String[] attribArray = attribs.split(",");
            for (int i = 0; i < attribArray.length; i++) {
                String singleFormAttrib = attribArray[i].trim();
                DictionaryEntry entry = parseAttributes(singleFormAttrib, nameToIndexMap);
                Map dictionary = null;
                // An entry with no form given reads back 0, which is FORM_PREFIX, so it is filed
                // under prefix, not infix.
                switch (entry.getAttribute(FORM)) {
                    case FORM_PREFIX:
                        dictionary = prefix;
                        break;
                    case FORM_POSTFIX:
                        dictionary = postfix;
                        break;
                    default:
                        // Default to infix.
                        dictionary = infix;
                        break;
                }

                if (op != null && op.length() > 0) {
                    // Alphabetic operator names are stored as entity names with
                    // '&' and ';' around them so that the lookups work out later.
                    char ch = op.charAt(0);
                    if (((ch >= 'a') && (ch <= 'z')) ||
                            ((ch >= 'A') && (ch <= 'Z'))) {
                        // lim, max, min and mod are kept as plain names.
                        if ((!op.equals("lim")) && (!op.equals("max")) && !op.equals("min") && !op.equals("mod")) {
                            op = ('&' + op + ';');
                        }
                    }
                }

                // A second entry for the same operator and form replaces the first.
                dictionary.put(op, entry);
            }
        }
    }

    private static DictionaryEntry parseAttributes(String attribs,
                                                   Map nameToIndexMap) {
        int[] attrArray = new int[ATTRIBUTE_COUNT];
        boolean[] setArray = new boolean[ATTRIBUTE_COUNT];
        Arrays.fill(attrArray, FALSE);
        Arrays.fill(setArray, false);
        // Names not in the map are skipped. A known name with no "=value" throws, and because this
        // runs during class initialization, the class then fails to load.
        String[] pairs = attribs.split(" ");
        for (int i = 0; i < pairs.length; i++) {
            String[] keyValue = pairs[i].split("=");
            Integer index = (Integer) nameToIndexMap.get(keyValue[0]);
            if (index != null) {
                int attrIndex = index.intValue();
                int valueForDict = translateToDictionaryValue(attrIndex, keyValue[1], nameToIndexMap);
                attrArray[attrIndex] = valueForDict;
                setArray[attrIndex] = true;
            }
        }
        return new DictionaryEntry(attrArray, setArray);
    }

    static {
        // Runs once at class load. A missing resource bundle or a malformed entry makes the class
        // unusable.
        Map nameToIndexMap = createNameToIndexMap();
        buildOperatorDictionary(nameToIndexMap);
    }

    private WmiMathOperatorDictionary() {
    }


    /**
     * Install the values for the attributes which would be listed in the operator
     * dictionary for this token.
     * @param model The model whose attributes should be set
     * @return True if a dictionary entry was found for the token.
     * @throws WmiNoWriteAccessException If the model can't be modified.
     */
    public static boolean installAttributes(WmiMathOperatorModel model) throws WmiNoWriteAccessException {
        return installAttributes(model, null);
    }

    /**
     * Install the values for the attributes that are listed in the operator
     * dictionary for this token.  The infix form is tried first, then prefix,
     * then postfix.
     * @param model The model whose attributes should be set.
     * @param set If this attribute set is not-null, then it gets modified
     * instead of the model's own attribute set.
     * @return True if a dictionary entry was found for the token.
     * @throws WmiNoWriteAccessException If the model can't be modified.
     */
    public static boolean installAttributes(WmiMathOperatorModel model, WmiAttributeSet set) throws WmiNoWriteAccessException {
        // The first form that has an entry wins, and the others are not consulted.
        boolean found = installAttributes(model, FORM_INFIX, set);
        if (!found) {
            found = installAttributes(model, FORM_PREFIX, set);
        }
        if (!found) {
            found = installAttributes(model, FORM_POSTFIX, set);
        }
        return found;
    }

    /**
     * Install the values for the attributes that are listed in the operator
     * dictionary for this token.
     * @param model The model whose attributes should be set
     * @param whichfix Identifies whether to use the dictionary for infix
     * form, prefix form, or postfix form.
     * @return True if a dictionary entry was found for the token.
     * @throws WmiNoWriteAccessException If the model can't be modified.
     */
    public static boolean installAttributes(WmiMathOperatorModel model, int whichfix) throws WmiNoWriteAccessException {
        return installAttributes(model, whichfix, null);
    }

    /**
     * Install the values for the attributes that are listed in the operator
     * dictionary for this token.
     * @param model The model whose attributes should be set
     * @param whichfix Identifies whether to use the dictionary for infix
     * form, prefix form, or postfix form.
     * @param set If this attribute set is not-null, then it gets modified
     * instead of the model's own attribute set.
     * @return True if a dictionary entry was found for the token.
     * @throws WmiNoWriteAccessException If the model can't be modified.
     */
    public static boolean installAttributes(WmiMathOperatorModel model, int whichfix, 
            WmiAttributeSet set) throws WmiNoWriteAccessException {
        boolean found = false;
        try {
            String text = model.getTokenContents();
            String sem = model.getSemanticLabel();
            Map dictionary = null;
            switch (whichfix) {
                case FORM_PREFIX:
                    dictionary = prefix;
                    break;
                case FORM_POSTFIX:
                    dictionary = postfix;
                    break;
                default:
                    dictionary = infix;
                    break;
            }

            // Lookup order is the semantic label, then the token text, then the entity name of a
            // single character.
            DictionaryEntry entry = (DictionaryEntry) dictionary.get(sem);
            if (entry == null) {
                entry = (DictionaryEntry) dictionary.get(text);
            }
            // This only applies to one-character tokens with no semantic label, or with a
            // character reference (&#x2212;) for one. It finds them under the "&name;" keys built
            // in buildOperatorDictionary.
            if ((entry == null) && (text.length() == 1) && (sem == null || sem.startsWith("&#"))) {
                String entity = ("&" + MathMLEntityMap.getMathMLName(text.charAt(0)) + ";");
                entry = (DictionaryEntry) dictionary.get(entity);
            }

            // For &ApplyFunction; only the entry under the semantic label counts, and a match on
            // the token text is dropped. Otherwise this retries the same key and changes nothing.
            if ((entry == null) ||
                    (sem != null && sem.equals("&ApplyFunction;"))) {
                entry = (DictionaryEntry) dictionary.get(sem);
            }

            if (entry != null) {
                // When no attribute set is supplied, the model's own set is
                // read, modified and written back.
                boolean retrieveSet = false;
                if (set == null) {
                    // The model's set is written back only when it was taken from the model. A
                    // caller-supplied set is left for the caller to apply.
                    set = model.getAttributes();
                    retrieveSet = true;
                }
                copyAttributes(entry, set, model.getModified());
                if (retrieveSet) {
                    model.setAttributes(set);
                }
                found = true;
            }
        } catch (WmiNoReadAccessException nrae) {
            found = false;
            nrae.printStackTrace();
        }

        return found;
    }

    /**
     * A utility to determine whether a given token might be one of the special
     * names which we would handle differently from a traditional token.  This
     * checks the infix, prefix and postfix forms.
     *
     * @param name The presumed name of the operator that we should check.
     * @return True if the associated item would be a name of an operator
     * which we could do something special about, no matter how little that
     * might be.
     */
    public static boolean isNameForOperator(String name) {
        // Bare names are wrapped in '&' and ';' before lookup. So "lim", "max" and "min", which
        // are stored plain, are not found by this method.
        if (!name.startsWith("&")) {
            name = "&" + name + ";";
        }
        if (infix.containsKey(name)) {
            return true;
        } else {
            if (prefix.containsKey(name)) {
                return true;
            } else {
                if (postfix.containsKey(name)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private static void copyAttributes(DictionaryEntry entry,
                                       WmiAttributeSet set, long modified) throws WmiNoWriteAccessException {

        // Only attributes given in the dictionary are written, and none the markup set explicitly
        // (the token's modified flags FORM_FLAG..ACCENT_FLAG follow the order of ATTRIBUTES).
        // Others already in the set are left as they are.
        for (int i = 0; i < ATTRIBUTE_COUNT; i++) {
            if (entry.isSet(i) && (modified & (WmiAbstractMathTokenModel.FORM_FLAG << i)) == 0) {
                int valueFromDict = entry.getAttribute(i);
                Object valueForAttribs = translateToAttributeSetValue(i, valueFromDict);
                set.addAttribute(ATTRIBUTES[i], valueForAttribs);
            }
        }
    }

    private static final int translateToDictionaryValue(int key, String value,
                                                        Map nameToIndexMap) {
        int valueForDict = 0;
        switch (key) {
            case FORM:
            case LSPACE:
            case RSPACE:
                // The value must be a form or space name. Any other value fails to unbox and
                // throws.
                valueForDict = ((Integer) nameToIndexMap.get(value)).intValue();
                break;
            case MAXSIZE:
            case MINSIZE:
                // For example, "maxsize=3" stores 3, which is written back as "3 pt". A
                // non-numeric value throws NumberFormatException.
                valueForDict = Integer.parseInt(value);
                break;
            default:
                // values for separator, fence, stretchy, symmetric, largeop, 
                // movablelimits and accent
                valueForDict = Boolean.valueOf(value).booleanValue() ? TRUE : FALSE;
        }
        return valueForDict;
    }

    private static final Object translateToAttributeSetValue(int key, int value) {
        Object valueForAttribs = null;
        switch (key) {
            case FORM:
                valueForAttribs = FORMS[value];
                break;
            case LSPACE:
            case RSPACE:
                valueForAttribs = SPACES[value];
                break;
            case MAXSIZE:
            case MINSIZE:
                // Sizes are stored as bare numbers and given a point unit only here.
                valueForAttribs = Integer.toString(value) + " pt";
                break;
            default:
                valueForAttribs = (value != FALSE) ? Boolean.TRUE : Boolean.FALSE;
        }
        return valueForAttribs;
    }
}
