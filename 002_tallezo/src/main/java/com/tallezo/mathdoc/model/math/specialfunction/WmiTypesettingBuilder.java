/*
 * Turns typesetting function dags into document math models. A tag name such as mfrac or mi, with
 * or without the "Typesetting:-" prefix, is looked up in a static table of tag builders, and the
 * chosen builder turns that call's argument sequence into a model. Tag calls nested among the
 * arguments come back through buildModelFromTypeset, so the tree is built depth first, and the
 * context's typesetting counter is raised while each level is built. Most builders share the loop
 * in WmiGenericTagBuilder: it sorts arguments into child tags, text data and attribute equations,
 * passes them to a per-tag assembleModel, and then applies the equations as attributes. Unknown
 * tags yield a "?" identifier.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.MathTokenizer;
import com.tallezo.mathdoc.model.math.WmiAssignedSemantics;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathActionModel;
import com.tallezo.mathdoc.model.math.WmiMathAmbiguousModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathErrorModel;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathMultiscriptModel;
import com.tallezo.mathdoc.model.math.WmiMathPaddedModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiPrintslashSemantics;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Entry point for special functions whose name is a typesetting tag. Each instance also carries
 * the quoteHack flag, which is set again on every tag call and read while an identifier is built,
 * so one instance holds state for one build at a time.
 */
public class WmiTypesettingBuilder extends WmiAbstractSpecialFunctionBuilder
{
    /**
     * Optional prefix on tag names; it is removed before lookup, so "Typesetting:-mfrac" and
     * "mfrac" both reach the same builder.
     */
    public static final String TYPESETTING_LEADER = "Typesetting:-";

    /**
     * Computed from the prefix itself, so the substring taken in buildModelFromTypeset drops
     * exactly the prefix and nothing more.
     */
    public static final int TYPESETTING_LEAD_LENGTH = TYPESETTING_LEADER.length();

    /**
     * Maps a bare tag name to its builder. It is filled once in the static block and only read
     * afterwards. Lookups are exact and case sensitive, and any name without an entry falls back
     * to DEFAULT_BUILDER. One builder instance serves every build, and the builders shown keep no
     * per-call fields.
     */
    private static final HashMap TAG_BUILDERS;

    /**
     * Used for any tag missing from TAG_BUILDERS, so an unknown tag shows a placeholder identifier
     * instead of throwing.
     */
    private static final WmiTypesetBuilder DEFAULT_BUILDER = new WmiDefaultTagBuilder();

    static
    {
        // Keys must match the tag text after the prefix is removed. Adding a tag means adding one
        // entry here that maps to a WmiTypesetBuilder.
        TAG_BUILDERS = new HashMap();

        TAG_BUILDERS.put("math", new WmiMathTagBuilder()); //wraps up top level elements
        TAG_BUILDERS.put("mfrac", new WmiMFracTagBuilder());
        TAG_BUILDERS.put("mi", new WmiMiTagBuilder());
        TAG_BUILDERS.put("mmultiscripts", new WmiMMultiscriptTagBuilder());
        // Not a standard tag: it carries seven fixed script slots that WmiMScriptTagBuilder folds
        // into one combined script model.
        TAG_BUILDERS.put("mscripts", new WmiMScriptTagBuilder());
        TAG_BUILDERS.put("mn", new WmiMnTagBuilder());
        TAG_BUILDERS.put("mo", new WmiMoTagBuilder());
        TAG_BUILDERS.put("mover", new WmiMOverTagBuilder());
        TAG_BUILDERS.put("mambiguous", new WmiMAmbiguousTagBuilder()); //takes the data into a group
        TAG_BUILDERS.put("maction", new WmiMActionTagBuilder());
        TAG_BUILDERS.put("mroot", new WmiMRootTagBuilder());
        TAG_BUILDERS.put("mrow", new WmiMRowTagBuilder());
        TAG_BUILDERS.put("mspace", new WmiMSpaceTagBuilder());
        TAG_BUILDERS.put("msqrt", new WmiMSqrtTagBuilder());
        TAG_BUILDERS.put("ms", new WmiMsTagBuilder());
        TAG_BUILDERS.put("mstyle", new WmiMStyleTagBuilder());
        TAG_BUILDERS.put("msub", new WmiMSubTagBuilder());
        TAG_BUILDERS.put("msubsup", new WmiMSubSupTagBuilder());
        TAG_BUILDERS.put("msup", new WmiMSupTagBuilder());
        TAG_BUILDERS.put("mtext", new WmiMTextTagBuilder());
        TAG_BUILDERS.put("merror", new WmiMErrorTagBuilder());
        TAG_BUILDERS.put("munder", new WmiMUnderTagBuilder());
        TAG_BUILDERS.put("mpadded", new WmiMPaddedTagBuilder());
        TAG_BUILDERS.put("mphantom", new WmiMPhantomTagBuilder());
        TAG_BUILDERS.put("munderover", new WmiMUnderOverTagBuilder());
        // mprescripts and none build placeholder models inside multiscripts; the script builder
        // tests for the none model to decide which scripts are present.
        TAG_BUILDERS.put("mprescripts", new WmiMPrescriptsTagBuilder());
        TAG_BUILDERS.put("none", new WmiNoneTagBuilder());
        TAG_BUILDERS.put("mfenced", new WmiMFencedTagBuilder());
        TAG_BUILDERS.put("mtable", new WmiMTableTagBuilder());
        TAG_BUILDERS.put("mtr", new WmiMTableRowTagBuilder());
        TAG_BUILDERS.put("mlabeledtr", new WmiMTableLabeledRowTagBuilder());
        TAG_BUILDERS.put("mtd", new WmiMTableDataTagBuilder());
        // These last three tags build no layout of their own from tag children. mparsed and
        // mprintslash attach a meaning to a built model, and mverbatim builds from a dag or from
        // the text of a string.
        TAG_BUILDERS.put("mprintslash", new WmiMPrintslashBuilder());
        TAG_BUILDERS.put("mparsed", new WmiMParsedBuilder());
        TAG_BUILDERS.put("mverbatim", new WmiMVerbatimBuilder());
    }

    /**
     * True while the current context style is named "2D Output". It is overwritten at the start of
     * every buildModelFromTypeset, nested calls included, so an mi builder sees the value left by
     * the most recent tag call.
     */
    private boolean quoteHack = false;


    /**
     * funcName is the tag name, with or without the prefix, and argParent is its argument
     * sequence. The result is cast to WmiMathModel, so the builder chosen for the outer tag must
     * return a math model or a ClassCastException results.
     */
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName,
                                                   Dag argParent, WmiMathContext context) throws WmiNoReadAccessException,
                                                                                                 WmiNoWriteAccessException,
                                                                                                 WmiInvalidModelInitializationException
    {
        WmiMathModel mathModel = (WmiMathModel) buildModelFromTypeset(doc, funcName, argParent, context);
        return mathModel;
    }


    /**
     * Shared dispatch for the outer tag and for every nested tag. It raises the counter, strips
     * the prefix, picks a builder, sets quoteHack from the style, builds, and then lowers the
     * counter.
     */
    private WmiModel buildModelFromTypeset(WmiMathDocumentModel doc, String currentFunction, Dag arguments,
                                           WmiMathContext context) throws WmiNoReadAccessException,
                                                                          WmiNoWriteAccessException,
                                                                          WmiInvalidModelInitializationException
    {
        // Paired with the decrement after build, so the counter tracks how deeply tags are nested.
        // For math(mfrac(mi(x), mn(1))) it is three above its starting value while mi is built.
        context.incrementTypesettingCounter();
        // For example "Typesetting:-msup" becomes "msup", and a bare "msup" passes through
        // unchanged.
        String typesettingTag = currentFunction.startsWith(TYPESETTING_LEADER) ? currentFunction
                .substring(TYPESETTING_LEAD_LENGTH) : currentFunction;

        WmiTypesetBuilder build = (WmiTypesetBuilder) TAG_BUILDERS.get(typesettingTag);
        // A missing entry gives null from the map, and the default builder is used instead.
        build = (build == null ? DEFAULT_BUILDER : build);

        // Surrounding quotes are only stripped from identifiers in the "2D Output" style.
        WmiFontAttributeSet fontStyle = context.getStyle();
        // A context with no style clears the flag, so a value left over from an earlier call never
        // carries into an unstyled one.
        if (fontStyle != null) {
            String fontStyleName = fontStyle.getFontStyleName();
            quoteHack = "2D Output".equals(fontStyleName);
        }
        else {
            quoteHack = false;
        }

        // The builder gets this instance back so that nested tags can recurse through
        // buildModelFromTypeset and the mi builder can read quoteHack.
        WmiModel builtModel= build.build(doc, arguments, context, this);
        context.decrementTypesettingCounter();
        return builtModel;
    }

    /**
     * The contract every tag builder meets. argParent is the argument sequence of the tag call,
     * not the call itself, and pbuilder is the dispatcher used for nested tags.
     */
    protected interface WmiTypesetBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException;
    }

    /**
     * Adds to every tag builder the step that turns one argument dag into a nested model. It
     * leaves build to subclasses.
     */
    protected abstract static class WmiAbstractTagBuilder implements WmiTypesetBuilder
    {
        /**
         * Returns null for any dag that is not a function call. For a call, it reads the tag name
         * and argument sequence and dispatches through pbuilder. The index argument is not read
         * here.
         */
        public WmiModel buildForChildFunction(WmiMathDocumentModel doc, Dag dag, WmiMathContext context, WmiTypesettingBuilder pbuilder, int index) throws WmiNoReadAccessException,
                                                                                                                                                                       WmiNoWriteAccessException,
                                                                                                                                                                       WmiInvalidModelInitializationException
        {
            WmiModel built = null;
            // Function dags are nested typesetting tags.
            if (dag.getType() == MapleNumbers.FUNCTION_CASE) {
                // Child 0 holds the tag name, which may still carry the Typesetting:- prefix (a
                // member is taken by its printed form, as WmiFunctionBuilder takes the outer tag),
                // and child 1 holds the argument sequence.
                Dag funcName = dag.getChild(0);
                // Both spellings end in the same lookup, because buildModelFromTypeset removes the
                // prefix from the printed member form.
                String tag = DagUtil.isMember(funcName) ? DagBuilder.lPrint(funcName) : funcName.getData();

                Dag args = dag.getChild(1);
                // Recursion happens here; the nested build gets the same context, so counter
                // changes and recorded errors stay in that object.
                built = pbuilder.buildModelFromTypeset(doc, tag, args, context);
            }

            return built;
        }
    }

    /**
     * Template used by most tags. Subclasses give the minimum argument count and assembleModel,
     * and may override modifyContextForIndex and addAttribute. build does the argument sorting,
     * the assembly and the attribute pass.
     */
    protected abstract static class WmiGenericTagBuilder extends WmiAbstractTagBuilder
    {
        /**
         * Text of the error model placed in a child slot when a tag gets more tag arguments than
         * it has slots.
         */
        public static final String LOAD_ERROR_TEXT = "Error loading this structure.";

        /**
         * Stage values passed to modifyContextForIndex just before and just after each tag
         * argument is built.
         */
        protected static final int PRE_BUILD = 0;

        protected static final int POST_BUILD = 1;

        /**
         * Walks the argument sequence once. Tag calls become child models, strings and names feed
         * a data buffer, and equations become attributes. The model is assembled either when the
         * required count is reached mid-loop or after the loop. Cached equations are then applied,
         * and hidden-text opacity is cleared.
         */
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException,
                                                                     IllegalArgumentException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiNoReadAccessException
        {
            // Counts only function, string and name children, so attribute equations never count
            // toward the required minimum.
            int argumentLength = getArgumentLength(argParent);
            int dagLength = argParent.getLength();
            // Unlimited builders return -1, and mspace returns 0, so for them the check below can
            // never fail.
            int requiredArgs = getRequiredArguments();
            // To allow for any optional arguments, we build a WmiModel argument array that uses
            // whatever arguments are actually there, meaning the builder provides a minimum required
            // count of children.

            if (argumentLength < requiredArgs) {
                // For example mfrac with a single tag argument finds 1 against 2 required. The
                // unchecked exception passes out through buildModelFromTypeset to the caller.
                throw new IllegalArgumentException("Insufficient arguments in typeset builder - " +
                                                   getClass() + "- found: " + argumentLength +
                                                   " -Required: " + requiredArgs);
            }
            WmiModel finalModel = null;

            // It's possible to get data in the arguments too, so we need a buffer and func to print the data.
            StringBuffer dagData = new StringBuffer();
            // Attribute equations are cached until the model has been assembled, and are then
            // applied to it in order.
            LinkedList cachedAttributes = new LinkedList();

            // If requiredArguments isn't explicit from the Unlimited argument case, set the array size to the
            // argumentLength.
            int arraySize = (requiredArgs > 0 ? requiredArgs : argumentLength);

            // For mrow with three tags and two equations, argumentLength is 3 and so are the
            // slots. mfrac always gets two slots, however many arguments arrive.
            WmiModel[] children = new WmiModel[arraySize];


            // Children are stored at their position i in the full sequence, not by a separate tag
            // count, so a string or equation earlier in the sequence leaves its slot null and
            // shifts later tags to higher slots.
            for (int i = 0; i < dagLength; i++) {
                Dag child = argParent.getChild(i);
                int dagType = child.getType();

                if (dagType == MapleNumbers.FUNCTION_CASE) {
                    // Each consumed argument lowers the remaining count. Once it reaches zero or
                    // below, the next string or equation assembles the model.
                    requiredArgs--;
                    modifyContextForIndex(i, context, PRE_BUILD);

                    // Prevent creation of erroneous children.  This is a hack
                    // that potentially can be improved.  Predefined attributes
                    // could be filtered from the actual argument list so that
                    // we can reliably use the array limit to determine
                    // unreferenced arguments.
                    if (i<children.length) {
                        // The built child fills slot i. Slots of non-tag arguments stay null,
                        // which is why trailing nulls are trimmed before assembly.
                        children[i] = buildForChildFunction(doc, child, context, pbuilder, i);
                    } else {
                        // Surplus empty identifiers are ignored; anything else is reported.
                        if (!DagUtil.isFunctionNamed(child, "Typesetting:-mi") || 
                            child.getChild(1).getChild(0).getData().length() != 0) {
                        // The last slot is overwritten, replacing whatever child was built there.
                        // For msup with three tags, the third arrives at i=2, and slot 1 then
                        // holds the error model instead of the superscript.
                        children[children.length-1] = new WmiMathErrorModel(doc, LOAD_ERROR_TEXT);
                        // The error is recorded on the context as recoverable, and the build goes
                        // on, so the caller still gets a model.
                        context.recordRecoverableError(new ArrayIndexOutOfBoundsException("Builder " +
                                                                                          " for " + this +
                                                                                          " had too many arguments."));                      
                        }
                    }
                    // Runs for surplus arguments too, so PRE and POST calls always come in pairs.
                    modifyContextForIndex(i, context, POST_BUILD);
                } else if (dagType == MapleNumbers.STRING_CASE || dagType == MapleNumbers.NAME_CASE) {
                    // To handle data, we really just append it to
                    // our string representation buffer. If it is
                    // still the only argument left, we can actually just
                    // proxy the data now.
                    requiredArgs--;
                    // Data from all strings and names is concatenated in order. For an unlimited
                    // builder the count starts at -1, so the first string already meets the test
                    // below. mi("x") is therefore assembled at once with "x"; a later string is
                    // still appended but the model already exists.
                    dagData.append(child.getData());
                    if (finalModel == null && requiredArgs <= 0) {
                        // In this case, more or equal children to required.
                        children = trimNullsFromChildren(children);
                        finalModel = assembleModel(doc, children, dagData.toString(), context, pbuilder);
                    }
                } else if (dagType == MapleNumbers.EQUATION_CASE) {
                    // An equation that arrives once the count is met forces assembly, so it can be
                    // applied at once. For mfrac(mi(a), mi(b), color = red) the count is 0 after
                    // two tags, and the equation triggers assembly and then addAttribute.
                    if (finalModel == null && requiredArgs <= 0) {
                        children = trimNullsFromChildren(children);
                        finalModel = assembleModel(doc, children, dagData.toString(), context, pbuilder);
                    }
                    if (finalModel == null) {
                        // Equations seen before the model exists wait here and are applied after
                        // assembly, in the order they appeared.
                        cachedAttributes.add(child);
                    } else {
                        addAttribute(finalModel, child);
                    }
                } else {
                    // If we're anything other than funct, data, or equation,
                    // we decrement to ensure we catch all arguments eventually.
                    requiredArgs--;
                }

            }


            // Reached when no string or equation assembled the model early, for example mrow with
            // only tag arguments, whose count just runs down from -1.
            if (finalModel == null) {
                // In this case, we ran out of arguments, so we build from the set of children.
                children = trimNullsFromChildren(children);
                finalModel = assembleModel(doc, children, dagData.toString(), context, pbuilder);
            }

            // Cached equations go through the same addAttribute as the direct ones, so subclass
            // overrides such as mstyle's apply to both.
            if (finalModel != null && cachedAttributes.size() > 0) {
                Iterator atts = cachedAttributes.iterator();
                while (atts.hasNext()) {
                    Dag attributeDag = (Dag) atts.next();
                    addAttribute(finalModel, attributeDag);
                }
            }

            // Text drawn in its own background colour is hidden text; drop its opaque background.
            WmiAttributeSet set = finalModel.getAttributesForRead();
            // Only models whose attributes are font attribute sets are checked; other attribute
            // types pass unchanged.
            if (set instanceof WmiFontAttributeSet) {
                WmiFontAttributeSet fontAttribs = (WmiFontAttributeSet) set;
                int foreground = fontAttribs.getForeground();
                int background = fontAttribs.getBackground();
                // Colours are compared as packed ints, so foreground and background must match
                // exactly.
                if (foreground == background) {
                    boolean opaque = fontAttribs.isOpaque();
                    if (opaque) {
                        // The set is fetched again through getAttributes for the change and stored
                        // back with setAttributes, instead of changing the set obtained for
                        // reading.
                        fontAttribs = (WmiFontAttributeSet) finalModel.getAttributes();

                        fontAttribs.setStyle(WmiFontAttributeSet.OPAQUE_STYLE, false);

                        finalModel.setAttributes(fontAttribs);
                    }
                }
            }

            return finalModel;
        }

        /**
         * Counts the children of the argument dag that are functions, strings or names.
         *
         * @param argParent the argument dag
         *
         * @return the number of such children
         */
        protected int getArgumentLength(Dag argParent)
        {
            int totalLength = argParent.getLength();
            int arguments = 0;
            for (int i = 0; i < totalLength; i++) {
                // For mfrac(mi(a), mn(1), color = red) this counts 2; the equation is left out.
                if (DagUtil.isFunction(argParent.getChild(i)) || DagUtil.isString(argParent.getChild(i)) ||
                    DagUtil.isName(argParent.getChild(i))) {
                    arguments++;
                }
            }
            return arguments;
        }

        protected void addAttribute(WmiModel model, Dag eqnDag) throws WmiNoWriteAccessException
        {
            // Child 0 of the equation is the attribute name and child 1 its value; only their data
            // strings are used.
            Dag lhs = eqnDag.getChild(0);
            Dag rhs = eqnDag.getChild(1);
            String key = lhs.getData();
            String value = rhs.getData();

            // The value is conditioned with the key as written, before "color" is renamed, so the
            // rtableid check in conditionValues sees the original name.
            value = conditionValues(key, value);
            key = conditionKeyNames(key);

            model.addAttribute(key, value);
        }

        protected String conditionKeyNames(String key)
        {
            String returned = key;
            // Only the exact lowercase "color" is renamed; every other key is passed on as given.
            if (key.equals("color")) {
                returned = "foreground";
            }
            return returned;
        }

        private boolean isHex(char c)
        {
            // Upper-casing first lets a to f count the same as A to F.
            c = Character.toUpperCase(c);
            if (Character.isDigit(c)) {
                return true;
            }
            if (Character.isLetter(c)) {
                if (c == 'A' || c == 'B' || c == 'C' || c == 'D' || c == 'E' || c == 'F') {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns attribute values into the form the model expects. rtableid is left alone, a
         * printed java.awt.Color becomes an [r,g,b] list, and a recognised colour or a
         * six-hex-digit tail becomes a decimal [r,g,b] list. Any other value is returned
         * unchanged.
         */
        protected String conditionValues(String key, String value)
        {
            // There are a few special cases for values.
            if (key.equals("rtableid")) {
                // Returned untouched so the hex check below cannot turn an id ending in six hex
                // characters into a colour list.
                return value;
            }

            // Colours given as a java.awt.Color printout are converted to a [r,g,b] list.
            if (value.startsWith("java.awt.Color")) {
                StringBuffer al = new StringBuffer("[");
                // Fifteen characters covers "java.awt.Color[", and the next line drops the closing
                // bracket. For "java.awt.Color[r=255,g=0,b=128]" this leaves "r=255,g=0,b=128".
                value = value.substring(15);
                value = value.substring(0, value.length() - 1);
                StringTokenizer tok = new StringTokenizer(value, ",");

                int finval = 0;
                int lcount = 0;
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    // Each token such as "g=0" loses its two-character "g=" prefix, leaving the
                    // number that is appended to the list.
                    token = token.substring(2);
                    al.append(token);
                    if (tok.hasMoreTokens()) {
                        al.append(",");
                    } else {
                        al.append("]");
                    }
                    int tval = Integer.parseInt(token);
                    tval <<= lcount;
                    lcount += 8;
                    finval += tval;
                }
                // The result, such as "[255,0,128]", ends in "]", so the hex scan below stops at
                // once and the list passes through unchanged.
                value = al.toString();
            }

            /*
             We need colours as a [255,137,198] triplet, so we take the
             hex form and break it apart. Values ending in six hex digits
             are treated as colours as well.
             */
            String possibleColour = WmiMathAttributeSet.getColour(value);
            // An empty result means the value was not recognised as a colour. A non-empty result
            // is read later at offsets 2 to 8, so it must have the 0xRRGGBB form.
            if (possibleColour.length() == 0) {
                // then its not a literal colour, maybe its a value?
                boolean isHexi = true;
                int count = 0;
                // Scans from the end, stopping at the first non-hex character or after six hex
                // characters. For "#1a2b3c" all six trailing characters qualify, and
                // possibleColour becomes "0x1A2B3C".
                for (int i = value.length() - 1; (i >= 0 && isHexi && count < 6); i--) {
                    if (isHex(value.charAt(i))) {
                        count++;
                    } else {
                        isHexi = false;
                    }
                }
                if (count == 6 && isHexi) {
                    possibleColour = "0x" + value.substring(value.length() - 6).toUpperCase();
                }
            }

            // Splits the 0xRRGGBB string into three two-digit hex fields. "0x1A2B3C" gives 1A, 2B
            // and 3C, which become "[26,43,60]".
            if (possibleColour.length() > 0) {
                // then we have to parse it.
                StringBuffer newVal = new StringBuffer("[");
                String redTok = possibleColour.substring(2, 4);
                String grnTok = possibleColour.substring(4, 6);
                String bluTok = possibleColour.substring(6, 8);

                //recall, this is 0xFF89C6
                newVal.append(Integer.toString(Integer.parseInt(redTok, 16)));
                newVal.append(",");
                newVal.append(Integer.toString(Integer.parseInt(grnTok, 16)));
                newVal.append(",");
                newVal.append(Integer.toString(Integer.parseInt(bluTok, 16)));
                newVal.append("]");
                value = newVal.toString();
            }
            return value;
        }

        /**
         * Removes only trailing nulls, so [a, null, b, null, null] becomes [a, null, b] and
         * interior gaps stay. An array with no trailing null is returned as is, and one that is
         * all null becomes empty.
         */
        protected WmiModel[] trimNullsFromChildren(WmiModel[] children)
        {
            WmiModel[] newKids = children;
            int lastNull = children.length;
            for (int i = children.length - 1; (i >= 0 && children[i] == null); i--) {
                lastNull = i;
            }
            if (lastNull != children.length) {
                // Only trailing nulls are removed.
                newKids = new WmiModel[lastNull];
                System.arraycopy(children, 0, newKids, 0, lastNull);
            }
            return newKids;
        }

        /**
         * This is the preferred method for derived classes to override when they need to do contextual adjustment.
         *
         * @param index   the index at which the context needs to change
         * @param context the context being munged
         * @param stage   PRE_BUILD or POST_BUILD
         */
        protected void modifyContextForIndex(int index, WmiMathContext context, int stage)
        {
        }

        /**
         * Report the number of required arguments for this guy.
         *
         * @return count of required arguments
         */
        protected abstract int getRequiredArguments();

        /**
         * Assemble the children array to a model and return it - this is the Mathml tag assemble point.
         */
        protected abstract WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException;
    }

    /**
     * With -1 required, the slot count comes from the counted arguments, and the first string or
     * equation assembles the model at once.
     */
    protected abstract static class WmiUnlimitedArgumentTagBuilder extends WmiGenericTagBuilder
    {
        /**
         * Negative so it never exceeds argumentLength in the arity check and so the array size
         * falls back to argumentLength.
         */
        public static final int UNLIMITED_ARGUMENTS = -1;

        public int getRequiredArguments()
        {
            return UNLIMITED_ARGUMENTS;
        }
    }

    /**
     * Base for tags that take exactly two child slots. A third tag argument replaces slot 1 with
     * an error model.
     */
    protected abstract static class WmiTwoArgumentTagBuilder extends WmiGenericTagBuilder
    {
        private static final int TWO_CHILDREN = 2;

        protected static final int FIRST_CHILD = 0;

        protected static final int SECOND_CHILD = 1;

        public int getRequiredArguments()
        {
            return TWO_CHILDREN;
        }
    }

    /**
     * Two-slot base for the script and accent tags (sub, sup, over, under); its context hook does
     * nothing.
     */
    protected abstract static class WmiSecondScriptTagBuilder extends WmiTwoArgumentTagBuilder
    {
        protected void modifyContextForIndex(int index, WmiMathContext context, int stage)
        {
            // Needs no Modification
            return;
        }

    }

    /**
     * Base for tags with three child slots, such as munderover and msubsup; its context hook does
     * nothing.
     */
    protected abstract static class WmiThreeArgumentScriptTagBuilder extends WmiGenericTagBuilder
    {
        private static final int THREE_CHILDREN = 3;

        protected static final int FIRST_CHILD = 0;

        protected static final int SECOND_CHILD = 1;

        protected static final int THIRD_CHILD = 2;

        public int getRequiredArguments()
        {
            return THREE_CHILDREN;
        }

        protected void modifyContextForIndex(int index, WmiMathContext context, int stage)
        {
            // Needs no Modification
            return;
        }

    }

    /**
     * Fixes the argument count at one slot.
     */
    protected abstract static class WmiOneArgumentTagBuilder extends WmiGenericTagBuilder
    {
        private static final int ONE_CHILD = 1;

        protected static final int FIRST_CHILD = 0;

        public int getRequiredArguments()
        {
            return ONE_CHILD;
        }
    }


    /**
     * Builds the outer math wrapper. Its own attribute equations are not set on the wrapper
     * itself; they become the style of a fresh context used for every child.
     */
    protected static class WmiMathTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        /**
         * Index errors from adding children are only logged, and the wrapper is still returned.
         * Its attributes are the context style, which here is the set built from the math tag's
         * equations.
         */
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            WmiMathWrapperModel wrapper = new WmiMathWrapperModel(doc);
            try {
                wrapper.addChildren(children, 0);
                WmiFontAttributeSet attrs = context.getStyle();
                wrapper.setAttributes(attrs);
            }
            catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
            return wrapper;
        }

        // The attributes of the math tag are passed down to the children through a new
        // context instead of being added to the wrapper.
        @Override
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, IllegalArgumentException, WmiNoWriteAccessException, WmiNoReadAccessException {

            int argumentLength = getArgumentLength(argParent);
            int dagLength = argParent.getLength();
            int requiredArgs = getRequiredArguments();

            if (argumentLength < requiredArgs) {
                throw new IllegalArgumentException("Insufficient arguments in typeset builder - " +
                                                   getClass() + "- found: " + argumentLength +
                                                   " -Required: " + requiredArgs);
            }
            WmiModel finalModel = null;

            // It's possible to get data in the arguments too, so we need a buffer and func to print the data.
            StringBuffer dagData = new StringBuffer();
            
            LinkedList cachedAttributes = new LinkedList();

            // If requiredArguments isn't explicit from the Unlimited argument case, set the array size to the
            // argumentLength.
            int arraySize = (requiredArgs > 0 ? requiredArgs : argumentLength);

            WmiModel[] children = new WmiModel[arraySize];

            // Starts at argumentLength and looks only at equations from there on. For
            // math(mrow(...), color = red), argumentLength is 1 and index 1 holds the equation
            // that gets cached.
            for (int i = argumentLength; i < dagLength; i++) {
                Dag child = argParent.getChild(i);
                int dagType = child.getType();
                if (dagType == MapleNumbers.EQUATION_CASE) {
                    cachedAttributes.add(child);
                }
            }
            
            // Create an attribute set from the cached attributes to pass them one level down.
            WmiFontAttributeSet wrapperAttrs = new WmiFontAttributeSet();
            Iterator atts = cachedAttributes.iterator();

            while (atts.hasNext()) {
                Dag attrDag = (Dag) atts.next();
                
                Dag lhs = attrDag.getChild(0);
                Dag rhs = attrDag.getChild(1);
                String key = lhs.getData();
                String value = rhs.getData();
                value = conditionValues(key, value);
                key = conditionKeyNames(key);
                // Conditioning matches addAttribute, so "color" becomes "foreground" and colour
                // values become [r,g,b] lists in the new set.
                wrapperAttrs.addAttribute(key, value);
            }


            // Every child is built with this new context instead of the caller's, so the caller's
            // style is not seen below the math tag, and errors recorded during the loop go to the
            // new context.
            context = new WmiMathContext(wrapperAttrs);
            
            for (int i = 0; i < dagLength; i++) {
                Dag child = argParent.getChild(i);
                int dagType = child.getType();
                // The loop matches the generic one, except that equations fall into the final
                // branch and only lower the count, since they were handled above.
                if (dagType == MapleNumbers.FUNCTION_CASE) {
                    requiredArgs--;
                    modifyContextForIndex(i, context, PRE_BUILD);

                    // Prevent creation of erroneous children.  This is a hack
                    // that potentially can be improved.  Predefined attributes
                    // could be filtered from the actual argument list so that
                    // we can reliably use the array limit to determine
                    // unreferenced arguments.
                    if (i<children.length) {
                        children[i] = buildForChildFunction(doc, child, context, pbuilder, i);
                    } else {
                        // Surplus empty identifiers are ignored; anything else is reported.
                        if (!DagUtil.isFunctionNamed(child, "Typesetting:-mi") || 
                            child.getChild(1).getChild(0).getData().length() != 0) {

                            // As in the generic builder, the last slot is replaced and the surplus
                            // is recorded on the new context.
                            children[children.length-1] = new WmiMathErrorModel(doc, LOAD_ERROR_TEXT);
                            context.recordRecoverableError(new ArrayIndexOutOfBoundsException("Builder " +
                                                                                              " for " + this +
                                                                                              " had too many arguments."));
                        }
                        
                    }
                    modifyContextForIndex(i, context, POST_BUILD);
                } else if (dagType == MapleNumbers.STRING_CASE || dagType == MapleNumbers.NAME_CASE) {
                    // To handle data, we really just append it to
                    // our string representation buffer. If it is
                    // still the only argument left, we can actually just
                    // proxy the data now.
                    requiredArgs--;
                    dagData.append(child.getData());
                    if (finalModel == null && requiredArgs <= 0) {
                        // In this case, more or equal children to required.
                        children = trimNullsFromChildren(children);
                        finalModel = assembleModel(doc, children, dagData.toString(), context, pbuilder);
                    }
                } else {
                    // Anything other than funct or data decrements the count,
                    // so that all arguments are caught eventually.
                    requiredArgs--;
                }

            }

            if (finalModel == null) {
                // In this case, we ran out of arguments, so we build from the set of children.
                children = trimNullsFromChildren(children);
                // Assembly uses the new context, so the wrapper's attributes come from the math
                // tag's equations.
                finalModel = assembleModel(doc, children, dagData.toString(), context, pbuilder);
            }
            
            // No cached-attribute or hidden-text pass runs here, unlike the generic build.
            return finalModel;
        }
    }

    /**
     * Tries a registered special action first, keyed by the actiontype equation, and otherwise
     * builds an action model from the child tags through the generic loop.
     */
    protected static class WmiMActionTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathActionModel(doc, children);
        }
        
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, IllegalArgumentException, WmiNoWriteAccessException, WmiNoReadAccessException {
            WmiModel built = null;
            String builderKey = null;
            // Scans every argument, so if several actiontype equations appear, the last one wins.
            for (int i = 0; i < argParent.getLength(); i++) {
                Dag searchDag = argParent.getChild(i);
                if (DagUtil.isEquation(searchDag) && "actiontype".toString().equals(searchDag.getChild(0).getData())) {
                    builderKey = searchDag.getChild(1).getData();
                }
            }

            if (WmiMathActionModel.specialActions.hasBuilder(builderKey)) {
                WmiMathActionModel.WmiSpecialActionBuilder actionBuilder = WmiMathActionModel.specialActions.getBuilder(builderKey);
                // A registered action builder gets the raw argument dags and the document,
                // bypassing the tag loop and attribute handling.
                built = actionBuilder.buildModel(argParent.getChildrenAsArray(), doc);
            } else {
                // The generic path also applies the equations, including actiontype itself, as
                // attributes of the action model.
                built = super.build(doc, argParent, context, pbuilder);
            }

            return built;

        }
    }

    protected static class WmiMiTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            // Only in the "2D Output" style, and only when the data both starts and ends with a
            // backquote; "`x`" becomes "x".
            if (data.startsWith("`") && data.endsWith("`") && pbuilder.quoteHack) {
                //need to cancel quote marks in a very hacky way.
                data = data.substring(1,data.length()-1);
            }
            // Runs after the stripping above, so "`+`" in the "2D Output" style first becomes "+"
            // and is then quoted back to "`+`", assuming the tokenizer treats "+" as an operator.
            if (data.length() == 1 && MathTokenizer.containsOperator(data) && ! data.startsWith("`")) {
                // Single-character operator identifiers get quoted.
                data = "`"+data+"`";
            }
            return  WmiMathFactory.createMathIdentifierToken(doc, data, context);
        }
    }

    protected static class WmiMnTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            // Numeric, operator, string and text tokens use only the concatenated data; any child
            // tags are built but ignored here.
            return  WmiMathFactory.createMathNumericToken(doc, data, context);
        }
    }

    protected static class WmiMoTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            return  WmiMathFactory.createMathOperatorToken(doc, data, context);
        }
    }

    protected static class WmiMsTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            return  new WmiMathStringModel(doc, data, context);
        }
    }

    protected static class WmiMErrorTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            // merror("text") shows its text; an merror of tags (as the model writes it) keeps them
            if (children.length == 0)
                return new WmiMathErrorModel(doc, data);
            // Child tags become the children of an empty error model instead of being replaced by
            // text.
            WmiMathErrorModel error = new WmiMathErrorModel(doc);
            error.appendChildren(children);
            return error;
        }
    }

    protected static class WmiMTextTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            return new WmiMathTextModel(doc, data, context);
        }
    }

    protected static class WmiMFracTagBuilder extends WmiTwoArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            // The two slots are passed in argument order. Fraction, script, root and accent
            // builders all rely on the first two tag arguments sitting in slots 0 and 1.
            return new WmiFractionModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMSubTagBuilder extends WmiSecondScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return new WmiSubscriptModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMOverTagBuilder extends WmiSecondScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return new WmiOverModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMUnderTagBuilder extends WmiSecondScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return new WmiUnderModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMSupTagBuilder extends WmiSecondScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return new WmiSuperscriptModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMRootTagBuilder extends WmiTwoArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return new WmiRootModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], context);
        }
    }

    protected static class WmiMUnderOverTagBuilder extends WmiThreeArgumentScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            // The three slots go in argument order: base, then under, then over, as the mscripts
            // builder also passes them.
            return new WmiUnderOverModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], children[THIRD_CHILD], context);
        }
    }

    protected static class WmiMSubSupTagBuilder extends WmiThreeArgumentScriptTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiSubSupModel(doc, children[FIRST_CHILD], children[SECOND_CHILD], children[THIRD_CHILD], context);
        }
    }

    protected static class WmiMFencedTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            // Unlimited builders hand the whole trimmed child array to the model constructor, in
            // argument order.
            return new WmiMathFencedModel(doc, children, context);
        }
    }

    protected static class WmiMPaddedTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathPaddedModel(doc, children);
        }
    }

    protected static class WmiMPhantomTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {


        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathPhantomModel(doc, children);
        }
    }

    /**
     * Builds a style model whose equations go onto a style attribute set through that model's own
     * addAttribute.
     */
    protected static class WmiMStyleTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathStyleModel(doc, children, new WmiMathStyleModel.WmiMathStyleAttributeSet());
        }

        protected void addAttribute(WmiModel model, Dag eqnDag) throws WmiNoWriteAccessException
        {
            Dag lhs = eqnDag.getChild(0);
            Dag rhs = eqnDag.getChild(1);
            String key = lhs.getData();
            String value = rhs.getData();

            // Values are conditioned as usual, but the key is not renamed, so a "color" equation
            // reaches the style model as "color", not "foreground".
            value = conditionValues(key, value);

            // Key names are passed on unconditioned.
            ((WmiMathStyleModel) model).addAttribute(key, value, true);
        }
    }

    protected static class WmiMRowTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            // An mrow becomes an inline math model holding the children in order.
            return new WmiInlineMathModel(doc, children);
        }
    }

    protected static class WmiMAmbiguousTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathAmbiguousModel(doc, children);
        }
    }

    /**
     * Children, including none and mprescripts placeholders, are passed in argument order for the
     * multiscript model to interpret.
     */
    protected static class WmiMMultiscriptTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {
        public void modifyContextForIndex(int index, WmiMathContext context, int stage)
        {
        }

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathMultiscriptModel(doc, children);
        }
    }

    /**
     * One slot; a second tag argument lands past the array, so msqrt(mi(a), mi(b)) puts an error
     * model in slot 0 in place of a.
     */
    protected static class WmiMSqrtTagBuilder extends WmiGenericTagBuilder
    {
        @Override
        public int getRequiredArguments() {
            return 1;
        }

        @Override
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children,
                                      String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiNoWriteAccessException
        {
            return  new WmiRootModel.WmiSquareRootModel(doc, children[0], context);
        }
    }

    /**
     * With 0 required, the slot count comes from argumentLength, so tag arguments are still built
     * but assembly ignores them. With 0 already met, the first string or equation assembles the
     * empty space at once.
     */
    protected static class WmiMSpaceTagBuilder extends WmiGenericTagBuilder
    {
        @Override
        public int getRequiredArguments() {
            return 0;
        }

        @Override
        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children,
                                      String data, WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return  new WmiMathSpaceModel(doc);
        }
    }

    /**
     * Folds seven fixed slots into one model: under and over wrap the base first, then a
     * prescript, sub or sup wraps that result. A slot holding a none model counts as absent.
     */
    protected static class WmiMScriptTagBuilder extends WmiGenericTagBuilder
    {
        private static final int CENTER_IDX = 0;

        private static final int SUBSCRIPT_IDX = 1;

        private static final int SUPERSCRIPT_IDX = 2;

        private static final int UNDER_IDX = 3;

        private static final int OVER_IDX = 4;

        private static final int PRESUB_IDX = 5;

        private static final int PRESUP_IDX = 6;

        public int getRequiredArguments()
        {
            // Center, sub, sup, under, over, presub and presup.
            return 7;
        }

        public void modifyContextForIndex(int index, WmiMathContext context, int stage)
        {
        }

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException, WmiNoWriteAccessException
        {
            WmiModel finalModel = null;

            // A script is present unless it is a none model.
            boolean overModel = !(children[OVER_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel);
            boolean underModel = !(children[UNDER_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel);
            boolean supModel = !(children[SUPERSCRIPT_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel);
            boolean subModel = !(children[SUBSCRIPT_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel);
            // Either prescript alone is enough to take the multiscript path below.
            boolean preScriptModel = !(children[PRESUB_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel)
                                     ||
                                     !(children[PRESUP_IDX] instanceof WmiMathMultiscriptModel.WmiMathNoneModel);


            WmiModel centerModel = null;

            // For slots (x, none, none, a, b, none, none), both under and over are present, so the
            // base becomes an under-over model of x with a and b. With neither present, x is used
            // as is.
            if (overModel && underModel) {
                centerModel = new WmiUnderOverModel(doc, children[CENTER_IDX], children[UNDER_IDX], children[OVER_IDX], context);
            } else if (overModel) {
                centerModel = new WmiOverModel(doc, children[CENTER_IDX], children[OVER_IDX], context);
            } else if (underModel) {
                centerModel = new WmiUnderModel(doc, children[CENTER_IDX], children[UNDER_IDX], context);
            } else {
                centerModel = children[CENTER_IDX];
            }

            // Under and over are already folded into the center model, so only sub, sup and the
            // prescripts remain to place.
            if (preScriptModel) {
                // With any prescript, a multiscript model is built.
                WmiModel[] assembleChildren = new WmiModel[6];
                assembleChildren[CENTER_IDX] = centerModel;
                assembleChildren[SUBSCRIPT_IDX] = children[SUBSCRIPT_IDX];
                assembleChildren[SUPERSCRIPT_IDX] = children[SUPERSCRIPT_IDX];
                // The marker at index 3 separates scripts after the base from prescripts. Literal
                // indices are used because slots 3 to 5 have a different meaning here than the
                // constants above.
                assembleChildren[3] = new WmiMathMultiscriptModel.WmiMathPrescriptModel(doc);
                assembleChildren[4] = children[PRESUB_IDX];
                assembleChildren[5] = children[PRESUP_IDX];
                finalModel = new WmiMathMultiscriptModel(doc, assembleChildren);
            } else if (supModel && subModel) {
                finalModel = new WmiSubSupModel(doc, centerModel, children[SUBSCRIPT_IDX], children[SUPERSCRIPT_IDX], context);
            } else if (supModel) {
                finalModel = new WmiSuperscriptModel(doc, centerModel, children[SUPERSCRIPT_IDX], context);
            } else if (subModel) {
                finalModel = new WmiSubscriptModel(doc, centerModel, children[SUBSCRIPT_IDX], context);
            } else {
                finalModel = centerModel;
            }

            return finalModel;
        }
    }

    /**
     * Ignores its arguments and always gives the none placeholder that the script builders test
     * for.
     */
    protected static class WmiNoneTagBuilder implements WmiTypesetBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            return new WmiMathMultiscriptModel.WmiMathNoneModel(doc);
        }
    }

    /**
     * Ignores its arguments and gives the marker model that separates prescripts inside a
     * multiscript.
     */
    protected static class WmiMPrescriptsTagBuilder implements WmiTypesetBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            return new WmiMathMultiscriptModel.WmiMathPrescriptModel(doc);
        }
    }

    /**
     * Any unknown tag becomes a "?" identifier in the current context. Its arguments, including
     * nested tags, are not built.
     */
    protected static class WmiDefaultTagBuilder implements WmiTypesetBuilder
    {

        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            return WmiMathFactory.createMathIdentifierToken(doc, "?", context);
        }
    }

    protected static class WmiMTableTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            // Table, row, labelled row and cell builders each wrap the trimmed children directly,
            // so rows come from mtr tags and cells from mtd tags.
            return new WmiMathTableModel(doc, children);
        }
    }

    protected static class WmiMTableRowTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathTableModel.WmiMathTableRowModel(doc, children);
        }
    }

    protected static class WmiMTableLabeledRowTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            return new WmiMathTableModel.WmiMathTableLabeledRowModel(doc, children);
        }
    }

    protected static class WmiMTableDataTagBuilder extends WmiUnlimitedArgumentTagBuilder
    {

        public WmiModel assembleModel(WmiMathDocumentModel doc, WmiModel[] children, String data,
                                      WmiMathContext context, WmiTypesettingBuilder pbuilder) throws WmiInvalidModelInitializationException
        {
            // Only the first child becomes the cell content.
            return new WmiMathTableModel.WmiMathTableDataModel(doc, children[0]);
        }
    }

    /**
     * The first argument is a tag call built as usual, and the second is kept as a dag and
     * attached to the built model as assigned semantics.
     */
    protected static class WmiMParsedBuilder extends WmiAbstractTagBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            // The first argument is the typesetting, the second its meaning.
            Dag typesettingDag = argParent.getChild(0);
            Dag meaningDag = argParent.getChild(1);
            // Built through the nested-tag path, so it goes through buildModelFromTypeset and
            // raises the counter like any child.
            WmiModel model = buildForChildFunction(doc, typesettingDag, context, pbuilder, 0);

            WmiAssignedSemantics meaningSemantics = new WmiAssignedSemantics(meaningDag);
            ((WmiMathModel) model).setSemantics(meaningSemantics);
            return model;
        }
    }

    /**
     * Builds through the general math factory, not the tag table. The first argument's content
     * gives the layout and the second's gives the printslash semantics set on the result.
     */
    protected static class WmiMPrintslashBuilder extends WmiAbstractTagBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            Dag typesettingDag = argParent.getChild(0);

            // Several children are combined into an expression sequence; a single child is used directly.
            if (typesettingDag.getLength() > 1) {
                // Two or more entries become one expression sequence dag; a single entry is used
                // directly instead of its container.
                typesettingDag = DagUtil.createExpSeqDag(typesettingDag.getChildrenAsArray());
            } else {
                typesettingDag = typesettingDag.getChild(0);
            }

            WmiModel model = WmiMathFactory.createMathModel(doc, typesettingDag, context);

            Dag meaningDag = argParent.getChild(1);
            // An empty meaning container is kept as it is and handed to the semantics unchanged.
            if (meaningDag.getLength() > 0) {
                if (meaningDag.getLength() > 1) {
                    meaningDag = DagUtil.createExpSeqDag(meaningDag.getChildrenAsArray());
                } else {
                    meaningDag = meaningDag.getChild(0);
                }
            }
            WmiPrintslashSemantics meaningSemantics = new WmiPrintslashSemantics(meaningDag);
            ((WmiMathModel) model).setSemantics(meaningSemantics);
            return model;
        }
    }


    /**
     * A string argument is parsed as dag text and normalized before building; any other argument
     * is built directly by the math factory.
     */
    protected static class WmiMVerbatimBuilder extends WmiAbstractTagBuilder
    {
        public WmiModel build(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context,
                              WmiTypesettingBuilder pbuilder) throws WmiNoReadAccessException,
                                                                     WmiNoWriteAccessException,
                                                                     WmiInvalidModelInitializationException
        {
            WmiMathModel model;

            Dag child = argParent.getChild(0);
            if (DagUtil.isString(child)) {
                String dotmData = child.getData();
                try {
                    Dag parsed = DagBuilder.createDag(dotmData);
                    // A null parse leaves child as the original string dag, the same result as a
                    // parse that throws.
                    if (parsed != null) {
                        child = DagBuilder.normalize(parsed);
                    }
                } catch (IOException e) {
                    // Data that cannot be parsed is used as the string dag itself.
                }
            }

            model = WmiMathFactory.createMathModel(doc, child, context);

            return model;
        }
    }
}
