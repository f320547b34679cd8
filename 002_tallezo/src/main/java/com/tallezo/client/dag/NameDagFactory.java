/*
 * Prints, lays out and serializes name dags, and decides when a name must be wrapped in
 * backquotes. isQuotationNeeded holds the shared rule: fixed sets of reserved and special names
 * are checked first, then a character scan tests whether the name reads as a plain identifier,
 * with some results depending on a formatter reporting that it is inside a procedure. createLayout
 * and linePrint both apply this rule and handle a trailing ~ assumption marker. writeDotm writes a
 * type marker, the length and the name text, then any attributes.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.AbstractFormatter;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.encoder.KernelEncoder;

import java.util.HashSet;

public class NameDagFactory extends TextDagFactory {

    public static final String NAME_QUOTE = "`";
    private static final DagConstructor constructor = new NameConstructor();
    private static final int DEFAULT_SHOW_ASSUMED = 0;
    /**
     * This field is static, so the last context given to updateContext applies to every later
     * layout. A value of 0 strips the ~ marker, 2 strips it and adds a label job, and other values
     * keep it.
     */
    private static int showAssumedValue = DEFAULT_SHOW_ASSUMED;
    /**
     * These names are always quoted, and this set is checked before the other two, so an entry
     * here wins over one in quotedOnlyInProcs.
     */
    private static HashSet quotedNames = new HashSet();
    private static HashSet nonQuotedNames = new HashSet();
    private static HashSet quotedOnlyInProcs = new HashSet();

    static {

        quotedNames.add("<,>");
        quotedNames.add("<|>");
        quotedNames.add("and");
        quotedNames.add("assuming");
        quotedNames.add("break");
        quotedNames.add("by");
        quotedNames.add("catch");
        quotedNames.add("description");
        quotedNames.add("do");
        quotedNames.add("done");
        quotedNames.add("elif");
        quotedNames.add("else");
        quotedNames.add("end");
        quotedNames.add("error");
        quotedNames.add("export");
        quotedNames.add("fi");
        quotedNames.add("finally");
        quotedNames.add("for");
        quotedNames.add("from");
        quotedNames.add("global");
        quotedNames.add("if");
        quotedNames.add("implies");
        quotedNames.add("in");
        quotedNames.add("intersect");
        quotedNames.add("local");
        quotedNames.add("minus");
        quotedNames.add("mod");
        quotedNames.add("next");
        quotedNames.add("not");
        quotedNames.add("od");
        quotedNames.add("option");
        quotedNames.add("options");
        quotedNames.add("or");
        quotedNames.add("quit");
        quotedNames.add("read");
        quotedNames.add("return");
        quotedNames.add("save");
        quotedNames.add("stop");
        quotedNames.add("subset");
        quotedNames.add("then");
        quotedNames.add("to");
        quotedNames.add("try");
        quotedNames.add("union");
        quotedNames.add("use");
        quotedNames.add("uses");
        quotedNames.add("while");
        quotedNames.add("xor");
        
        // names that are never quoted
        nonQuotedNames.add(" $");
        
        // names that are quoted only inside a procedure
        // See NameDagFactory::isQuotationNeeded
        quotedOnlyInProcs.add("mod");
        quotedOnlyInProcs.add("RTABLE");
        quotedOnlyInProcs.add("");
    }

    public NameDagFactory() {
        super(MapleNumbers.NAME_CASE);
    }

    /**
     * Creates a NAME Dag using the factory constructor
     *
     * @param name String
     * @return NAME Dag
     */
    public static Dag createNameDag(String name) {
        return Dag.createDag(MapleNumbers.NAME_CASE, null, name, true);
    }

    /**
     * Returns a NameConstructor
     *
     * @return DagConstructor
     * @see NameConstructor
     */
    public DagConstructor getConstructor() {
        return constructor;
    }

    /**
     * Reads the showassumed interface property, defaulting to 0, into the shared static field that
     * createLayout uses.
     */
    public void updateContext(DagRenderContext context) {
        showAssumedValue = context.getInterfaceProperty(
                "showassumed", DEFAULT_SHOW_ASSUMED);
    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        LayoutBox b = null;
        // Only leaf names get a box; a name dag with children returns null.
        if (dag.getLength() == 0) {
            String value = dag.getData();
            // deal with assumption flags
            if (value.endsWith("~") && value.length() > 1){
                if ((showAssumedValue == 0) ||
                    (showAssumedValue == 2)) {
                    // strip the assumption marker
                    value = value.substring(0, value.length() - 1);
                }
                if (showAssumedValue == 2){
                    // ask the formatter to handle this later
                    if (!f.containsJobForIdentifier(value)){
                        f.addPostLayoutJob(value, new AbstractFormatter.AssumptionLabelJob(f, value));
                    }
                }
            }

            // deal with quotation issues
            if (NameDagFactory.isQuotationNeeded(f, dag)) {
                StringBuffer valueQuoter = new StringBuffer(NAME_QUOTE);
                valueQuoter.append(value);
                valueQuoter.append(NAME_QUOTE);

                value = valueQuoter.toString();
            }

            b = this.createBox(f, value);
            b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));
        }
        return b;
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        String name = dag.getDataOnly();
        // Without a kernel encoder the name is written unchanged; the length written below is that
        // of the converted text.
        KernelEncoder encoder = RuntimeLocale.getKernelEncoder();
        if (encoder != null) {
            name = encoder.fromUnicode(name, false);
        }
        Dag attributes = dag.getAttributes();
        char ch = 0;
        // When isABackref reports a position, only the back reference is emitted, with no marker,
        // text or attributes.
        int backrefPosition = isABackref(dag, type);
        if (backrefPosition > 0) {
            writeBackref(sb, backrefPosition);
            return;
        }
        boolean isAttributedName = (attributes != null) &&
                (attributes.getType() != MapleNumbers.GARBAGE_CASE);
        // Attributes of GARBAGE_CASE count as none, and an AttributedLeafDag that is its own
        // attributes gets the plain marker. Otherwise the attributed marker is used, unless its
        // table entry yields a space, in which case the plain marker is used.
        if (isAttributedName && (!(dag instanceof AttributedLeafDag)
            || (dag != attributes))) {
            ch = (char) (MapleNumbers.dotMOutputTable[type + MapleNumbers.ATTRIBUTE_SHIFT] + 33 - 1);
            if (ch == ' ') {
                ch = (char) (MapleNumbers.dotMOutputTable[type] + 33 - 1);
            }
        } else {
            ch = (char) (MapleNumbers.dotMOutputTable[type] + 33 - 1);
        }
        sb.append(ch);

        int calculatedLength = name.length();
        DagBuilder.writeShortInteger(sb, calculatedLength);
        DagBuilder.writeNameAsDotm(sb, name);
        // A GARBAGE_CASE marker always follows the name text, before any attributes.
        sb.append((char) (MapleNumbers.dotMOutputTable[MapleNumbers.GARBAGE_CASE] + 33 - 1));
        // Attributes are written through DagBuilder unless an AttributedLeafDag is its own
        // attributes.
        if (isAttributedName) {
            if (dag instanceof AttributedLeafDag) {
                if (dag != attributes)
                    DagBuilder.writeDotm(sb, attributes);
            } else {
                DagBuilder.writeDotm(sb, attributes);
            }
        }
    }

    // checks quoting without a formatter
    public static boolean isQuotationNeeded(Dag dag) {
        return isQuotationNeeded(null,dag);
    }

    /**
     * Determines whether or not a name Dag (specified by parameter) needs to be quoted
     *
     * @param f the formatter, or null when not prettyprinting
     * @param dag Dag
     * @return boolean
     */
    public static boolean isQuotationNeeded(LayoutFormatter f,Dag dag) {
        boolean needsQuotes = false;
        String val = dag.getDataOnly();
        // Null or empty data never needs quotes here; linePrint adds them itself for empty names.
        if( val == null || val.length() == 0){
            return false;
        }
        //don't add additional quotes
        if( val.charAt(0) == '\'' &&  val.charAt(val.length()-1) == '\''){
            return false;
        }

        // f is null for dot-m and linePrint checks; prettyprinting turns on the
        // formatter-dependent rules below.
        boolean prettyprinting = (f != null) ? true: false;


        if (quotedNames.contains(val)) {
            needsQuotes = true;
        }
        else if (nonQuotedNames.contains(val)){
            needsQuotes = false;
        }
        else if (f != null && f.isInProc() &&
                (quotedOnlyInProcs.contains(val))){
            needsQuotes = true;
        }
        else {
            if( val.equals("")){
                needsQuotes = false;
            }
            else {
                int index = 0;
                char firstChar = val.charAt(index);
                // A plain identifier is a letter or underscore followed by letters, digits, _, ~
                // or :. For x_1 the scan reaches index 3, the full length, so no quotes are
                // needed; for "a b" it stops at 1.
                if (Character.isLetter(firstChar) || (firstChar == '_')) {
                    // fast forward through rest of name!
                    index++;
                    while ((index < val.length()) &&
                            (Character.isLetterOrDigit(val.charAt(index)) ||
                            (val.charAt(index) == '_') ||
                            (val.charAt(index) == '~') || (val.charAt(index) == ':'))) {
                        index++;
                    } 
                }
                else if(firstChar == '%'){
                    // fast forward through possibly nameless prefix
                    index++;
                    while( index < val.length() &&
                        ( Character.isLetterOrDigit( val.charAt(index))|| val.charAt(index) == '_' ||
                           (val.charAt(index) == '$') || ( val.charAt(index) == '?') )){
                        index++;
                    }
                }
                else if (( firstChar == '~') && (prettyprinting && !f.isInOperatorProc() ) ){
                    // fast forward through the rest of the name
                    index++;
                    while( (index < val.length()) && ( Character.isLetterOrDigit( val.charAt( index) ) || (val.charAt( index) == '$') ||(val.charAt(index) == '_') ) ){
                        index++;
                    }
                }
                // Names starting with & are quoted for dot-m and linear output, and when
                // prettyprinting only inside a procedure.
                if (firstChar == '&'){
                    needsQuotes = true;
                    //in dot m , always quote &name's
                    needsQuotes = (prettyprinting && f.isInProc()) || !prettyprinting;

                    // dependant on procedure context for &name's
                }
                else {
                    /* We consumed characters. Ensure that there are no
                    remaining characters.
                    */
                    needsQuotes = ((index != val.length()));
                    if (needsQuotes && prettyprinting)
                        needsQuotes = f.isInProc();
                }
            }
        }
        return needsQuotes;
    }

    public void linePrint(StringBuffer result, Dag dag,
                          WmiLPrintOptions options) {
        StringBuffer thisResult;
        String out = dag.getDataOnly();

        // This equals endsWith('~'): a trailing marker is dropped whatever the showassumed
        // setting, but a lone ~ is kept.
        if ((out.length() > 1) && (out.lastIndexOf('~') == out.length() - 1)) {
            // dump out the assumed marker
            out = out.substring(0, out.length() - 1);
        }
        
        boolean quotingNeeded =
                (       out.startsWith("Copyright") ||
                        NameDagFactory.isQuotationNeeded(dag) || out.length() == 0) &&
                !options.isDropStringQuotes();

        thisResult = new StringBuffer();
        if (quotingNeeded)
            thisResult.append(NAME_QUOTE);
        // a backquote inside a quoted name is doubled, as the kernel reads it
        thisResult.append(quotingNeeded ? out.replace(NAME_QUOTE, NAME_QUOTE + NAME_QUOTE) : out);
        if (quotingNeeded)
            thisResult.append(NAME_QUOTE);
        // When getData differs from getDataOnly the name is qualified by a module, and it is
        // printed as the module name, then :-, then the name.
        if (!dag.getDataOnly().equals(dag.getData())) {
            // we're dealing with a full name dag, not a
            // single module notation.
            result.append(((AttributedLeafDag) dag).getModuleName());
            result.append(":-");
        }
        result.append(thisResult);
    }

    /**
     * Builds an AttributedLeafDag when attributed is set and a LeafDag otherwise; the children
     * argument is ignored, so only leaf dags come from it.
     */
    private static class NameConstructor extends DagConstructor {
        public Dag createDag(int type, Dag[] children, Object data,
                             boolean attributed) {
            return attributed ? (Dag) new AttributedLeafDag(type, data)
                    : (Dag) new LeafDag(type, data);
        }
    }

}
