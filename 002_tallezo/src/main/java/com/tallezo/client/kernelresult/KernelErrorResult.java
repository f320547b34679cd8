package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.AttributedLeafDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.ExpseqDagFactory;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.util.FormatConverter;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.TransformerException;

public class KernelErrorResult extends AbstractKernelResult {

    /*
     * These constants are used to describe the kinds of parts
     * that can be present in an error: the plain message text,
     * regular arguments ("%1", "%2" etc.) and ordinal
     * arguments ("%-1", "%-2" etc.).
     */
    public static final int ERROR_TEXT_MESSAGE = 1;
    public static final int ERROR_TEXT_ARGUMENT = 2;
    public static final int ERROR_TEXT_ORDINAL_ARGUMENT = 3;

    public KernelErrorResult() {
        // 1 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_ERROR);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        // Error results carry a length prefix; a length of zero gives an event with empty text.
        return readTextResults(is, listener, true);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) { 
        return listener.processError(e);
    }

    /**
     * <p>
     * GUI clients are <b>strongly</b> encouraged to use this method to generate
     * localizable and consistent error messages.
     *
     * @param kernelCallbackEvent
     * @return an FormattedErrorMessage that describes the error
     */
    public static FormattedErrorMessage parseErrorMessage(KernelEvent kernelCallbackEvent) { 
        FormattedErrorMessage error=null; 
        // An event without a dag becomes a single message part holding the whole text, with no
        // arguments.
        if (kernelCallbackEvent.getDag() ==null) {
            error = new FormattedErrorMessage(kernelCallbackEvent.getText()); 
        } else { 
            error = new FormattedErrorMessage(kernelCallbackEvent); 
        }
        return error;
    } 

    /**
     * Returns an event representing an error with the given String
     */
    public static KernelEvent create( String s, KernelListener listener ) {
        // Child 0 fills the initial-argument slot and child 1 the message slot, so
        // parseErrorMessage later reads s back as the message.
        Dag[] child = new Dag[2];
        child[0] = Dag.createDag( MapleNumbers.INTPOS_CASE, null, "4", false );
        child[1] = Dag.createDag( MapleNumbers.STRING_CASE, null, s, true );
        Dag errDag = ExpseqDagFactory.createExpseqDag( child );
        StringBuffer buffer = new StringBuffer();
        DagBuilder.writeDotm( buffer, errDag );
        // Type 1 is the same error type id the constructor uses.
        KernelEvent e = new KernelEvent( MapleNumbers.MCB_ERROR, buffer.toString(), true, listener );
        e.setStreamName("EXCEPT");
        return e;
    }
    abstract static class ErrorText {
        protected String text;
        /**
         * Stays 0 until a subclass constructor sets one of the ERROR_TEXT_ constants.
         */
        protected int type = 0;

        protected ErrorText( String s ) {
            this.text = s;
        }
        public int getType() {
            return type;
        }
        public String getText() {
            return text;
        }
    } 

    public static class ErrorFormatException extends TransformerException { 
        public ErrorFormatException( TransformerException te ) { 
            super(te);
        } 
    } 

    

    public static class FormattedErrorMessage { 
        private static final int ERROR_DAG_INIT_ARG_POSITION = 0; 
        private static final int ERROR_DAG_MESSAGE_POSITION = 1; 

        private static final String UNSPECIFIED_ERROR_INIT_ARG = "unspecified";

        protected String initialArgument;
        protected String message;
        protected List stringElements;
        protected List arguments; 
        protected ArgumentText initialText;
        protected int initialArgumentNumeric = 0; 
        protected int warningLevel = 0; 

        private static final String MODULE_APPLY_NAME = ":-ModuleApply";

        /**
         * Text-only form: initialArgument and message are the same string, and no "(in ...)"
         * prefix is added.
         */
        FormattedErrorMessage( String text ) { 
            stringElements = new LinkedList();
            arguments = new LinkedList();
            initialArgument = text;
            stringElements.add(new MessageText(initialArgument));
            message = initialArgument;
        } 

        FormattedErrorMessage( KernelEvent errDag ) {
            stringElements = new LinkedList();
            arguments = new LinkedList();

            String data = null;
            Dag sDag = errDag.getDag();
            Dag dag = null;

            //parse the initialArgument first
            dag = sDag.getLength() > 0 ? sDag.getChild( ERROR_DAG_INIT_ARG_POSITION ): null;
            // A leaf gives its raw data, a missing child gives "unspecified", and anything else is
            // line-printed.
            if (dag instanceof AttributedLeafDag) {
                initialArgument = dag.getData();
            } else if (dag == null) {
                initialArgument= UNSPECIFIED_ERROR_INIT_ARG;
            } else {
                initialArgument = DagBuilder.lPrint(dag);
            }

            /*
             * Remove :-ModuleApply from initialArgument
             */
            data = initialArgument;

            data = removeModuleApply(data);


            // some error init arguments are actually useful to have and so we're going
            // to look for them.  Most of the time, we can expect to see the ModuleName
            // argument.  However, in some cases, we are going to receive a warning level
            // instead.
            try {
                 // warningLevel stays 0 when the initial argument is not an integer.
                 warningLevel = Integer.parseInt( data );
            } catch (Exception nfe) {
                // the error level isn't going to be accepted, so we assume it's just the
                // class instead.
                initialText = new ArgumentText( "(in " + data + ") " );
            }


            //Resume parsing the rest
            dag = sDag.getLength() > 0 ? sDag.getChild( ERROR_DAG_MESSAGE_POSITION ): sDag;
            // With no children the dag itself supplies the message.
            message = dag.getData();
           
            try {
            	// If conversion fails the raw message is kept.
            	message = (String)FormatConverter.convert( "expentity:", message, "String" );
            } catch ( Exception ex ) { 
                //do nothing
            }
            StringBuffer argument = new StringBuffer();
            // Arguments start at child 2, after the initial argument and the message.
            for ( int i=2; i < sDag.getLength(); i++ ) {
                WmiLPrintOptions options = new WmiLPrintOptions();
                options.setInLineIfPossible( true );
                String lprint = DagBuilder.lPrint(sDag.getChild(i), options);
                argument.append( lprint );
                // Strips surrounding double quotes ("abc" becomes abc) or a leading pair of
                // backquotes (``x becomes x).
                if (argument.length() > 0) {
                	if (argument.charAt( 0 ) == '"' && argument.charAt( argument.length() - 1 ) == '"') {
                		argument.deleteCharAt( 0 );
                		argument.deleteCharAt( argument.length() - 1 );
                	} else if (argument.charAt( 0 ) == '`' && argument.charAt( 1 ) == '`') {
                		argument.delete( 0, 2 );
                	}
                }
                
                data = removeModuleApply(argument.toString());
                arguments.add( data );
                // The buffer is reused for each argument, so it must be cleared here.
                argument.setLength( 0 );
            } 

            stringElements = buildFinalString( message, arguments );
        } 

        /**
         * This Method take the original initialArgument name and strips out the :-ModuleApply if it exists.
         * Two separate cases:
         * 1. The error has arguments and it looks like `Module:-Method`(..)
         * 2. The error has no arguments and it looks like Module:-Method
         * @param data
         * @return    return the new InitialArgument Module:-Method
         */
        private String removeModuleApply( String data  ) {
            // Drops everything from the first ":-ModuleApply": "Foo:-ModuleApply" becomes "Foo",
            // and "`Foo:-ModuleApply`" becomes "`Foo`" with the closing quote kept. Null is
            // returned unchanged.
            if( data != null ){
                if( data.endsWith( MODULE_APPLY_NAME ) ){
                    data = data.substring( 0, data.indexOf( MODULE_APPLY_NAME ) );
                }else {
                    if ( data.endsWith( ":-ModuleApply'" )
                            || data.endsWith( ":-ModuleApply`" )
                            || data.endsWith( ":-ModuleApply\"" )) {
                        String quote = data.substring( data.length() - 1 );
                        data = data.substring( 0, data.indexOf( MODULE_APPLY_NAME ) );
                        data = data + quote;
                    }
                }
            }
            return data;
        }

        /**
         * Splits the pattern into ordered parts, with the "(in ...)" prefix first when present.
         * For example, "%1 is not %-2" with args ["x","3"] gives Argument "x", Message " is not ",
         * Ordinal "3rd".
         */
        private List buildFinalString( String pattern, List args ) { 
            List errorSequence = new LinkedList(); 
            StringBuffer buf = new StringBuffer();
            char[] patchars = pattern.toCharArray();
            char lahd = 0; // lahd --> lookahead
            //adding the initial text is easy
            if (initialText != null) {
                errorSequence.add( initialText );
            }
            for( int i = 0; i < patchars.length; i++ ) {
                //look for a % which either signifies an ordinal argument or an argument
                if ( patchars[i] == '%' ) { 
                    // a trailing '%' has no lookahead and is kept as plain text
                    lahd = i + 1 < patchars.length ? patchars[i + 1] : 0;

                    // Ordinal Arguments will have the following format:  '%-#' where the '#' is
                    // a number.
                    if( lahd == '-' ) {  // we have an ordinal argument
                        // readNumbers returns -1 when no digit follows "%-", so only "%" is
                        // appended here and the "-" is copied as plain text on the next pass.
                        int number = readNumbers( patchars, i + 2 );
                        if( number > 0 ) {
                            // Moving the index forward by the number of characters (digits) in the ordinal argument.
                            // plus one for the '-'.
                            i += ( Integer.toString( number ).length() + 1 );
                            String text = "";
                            text = getArgument( args, number, "%-" );

                            // Pending plain text is flushed first so the parts keep the pattern's
                            // order.
                            addMessage( errorSequence, buf );
                            // Attempt to change the text into a number.  If it can be changed to a
                            // number, then the kernel did not provide us with localized error
                            // text, and so we will format it ourselves.
                            try {
                                Integer.parseInt( text );
                            } catch( Exception ce ) {
                                
                                // A non-numeric argument is shown as the literal placeholder, e.g.
                                // "%-2", which OrdinalArgumentText keeps as is.
                                text = "%-" + number;
                                
                            }
                            errorSequence.add( new OrdinalArgumentText( text ) );

                        } else {
                            buf.append("%");
                        }
                    } else if( Character.isDigit( lahd ) ) {  // we have a positional or a 0 argment
                        int number = readNumbers( patchars, i + 1 );
                        // Moving the index forward by the number of characters (digits) in the argument.
                        i += ( Integer.toString( number ).length() );

                        addMessage( errorSequence, buf );

                        // if the number read was 0, we need to print all the rest of the arguments
                        if( number == 0 ) { 
                            // "%0" expands to all arguments joined by ", "; an empty list adds
                            // nothing.
                            Iterator argIt = args.iterator();
                            String arg;
                            while( argIt.hasNext() ) {
                                arg = (String)argIt.next();
                                errorSequence.add(new ArgumentText( arg ));
                                if ( argIt.hasNext() ) {
                                    errorSequence.add(new MessageText(", "));
                                }
                            }
                            continue;
                        }
                        // A number beyond the arguments stays as the literal "%n" text.
                        String text = getArgument( args, number, "%" );
                        errorSequence.add(new ArgumentText( text ));

                    } else {
                         // A "%" followed by anything other than "-" or a digit, or at the end of
                         // the pattern, is kept as plain text.
                         buf.append(patchars[i]); 
                    } 
                } else {
                     buf.append(patchars[i]); 
                } 
            } 
            // Flushes whatever plain text follows the last argument.
            addMessage( errorSequence, buf );
            return errorSequence;
        } 

        /*
         * If there is an argument at the given number, this method returns that
         * argument.  Otherwise, it returns the given prefix followed by the number.
         */
        private String getArgument( List args, int number, String prepend ) {
            String toreturn = "";
            // Argument numbers are 1-based: "%1" is args[0].
            if( (( number - 1 ) < args.size()) && ( number - 1 >= 0 ) ) {
                toreturn = (String)args.get( number - 1 );
            } else {
                toreturn = prepend + number;
            }
            return toreturn;
        }

        private void addMessage( List errorSequence, StringBuffer buf ) { 
            if( buf.length() > 0 ) {
                errorSequence.add(new MessageText(buf.toString()));
                buf.setLength( 0 ); 
            }
        }

        /**
         * Parses the run of digits starting at position. Returns -1 if there are none, if position
         * is past the end, or if the value overflows an int.
         */
        private int readNumbers( char []source, int position )
        {
            StringBuffer sb = new StringBuffer();
            int returnint = -1;
            char lahd = 0;
            for( int i = position; i < source.length; i++ ) {
                lahd = source[i];
                if( Character.isDigit( lahd ) ) {
                    sb.append( lahd );
                    continue;
                }
                break;
            }
            try {
                returnint = Integer.parseInt( sb.toString() );
            }
            catch( Exception e1 ) { ; }
            return returnint;
        }

        /**
         * Return the message as a String.
         */
        public String getText() { 
            // Concatenates every part, with arguments already substituted.
            StringBuffer sb = new StringBuffer();
            for( Iterator elIt = stringElements.iterator(); elIt.hasNext(); ) {
                sb.append(((ErrorText)elIt.next()).getText());
            }
            return sb.toString();
        }

        /**
         * Return the original message, which contains <code>%</code> codes
         * for standard arguments and <code>%-</code>  codes for ordinal
         * arguments.
         */
        public String getSourceText() { 
            return message;
        }

        /**
         * <p>
         * Return a list of the arguments that were associated with this
         * error message.  These arguments may have been slightly modified
         * from the way they originally were printed.  The main use of this
         * method is to provide consistent ordered access to the arguments
         * of the error message.
         * @return a List of Strings of the arguments in the postion order
         */
        public List getArguments() { 
            return arguments;
        } 

        /**
         * Returns an Iterator over the individual parts of the error message.
         * They will be ErrorText objects of type ERROR_TEXT_MESSAGE,
         * ERROR_TEXT_ARGUMENT or ERROR_TEXT_ORDINAL_ARGUMENT.
         */
        public Iterator messageIterator() {
            return stringElements.iterator();
        } 

        /**
         * @return The initial argument sent by the kernel in the maple error.
         */
        public String getInitialArgument()
        {
            return initialArgument;
        }

        public int getWarningLevel() {
            return warningLevel;
        }
    } 
    
    public static class MessageText extends ErrorText {
        public MessageText(String text) {
            super(text);
            type = ERROR_TEXT_MESSAGE;
        }
    }

    public static class ArgumentText extends ErrorText {
        public ArgumentText(String text) {
            super(text);
            type = ERROR_TEXT_ARGUMENT;
        }
    }

    public static class OrdinalArgumentText extends ArgumentText {
        public OrdinalArgumentText(String text) {
            super(text);
            type = ERROR_TEXT_ORDINAL_ARGUMENT;
            // Numeric text gets an English ordinal suffix. buildFinalString only passes numbers or
            // "%-n" placeholders, and any other text becomes null.
            if (!text.startsWith("%-")) {
                this.text = createOrdinalForm(text);
            } else {
                this.text = text;
            }
        }

        private String createOrdinalForm(String text) {
            String modifiedString = null;
            try {
                Integer.parseInt(text);
                // 11, 12 and 13 take "th" (112th); otherwise the last digit decides: 21st, 22nd,
                // 23rd, 24th.
                if (text.endsWith("11") || text.endsWith("12") || text.endsWith("13")) {
                    modifiedString = text + "th";
                }
                else if (text.endsWith("3")) {
                    modifiedString = text + "rd";
                }
                else if (text.endsWith("2")) {
                    modifiedString = text + "nd";
                }
                else if (text.endsWith("1")) {
                    modifiedString = text + "st";
                }
                else {
                    modifiedString = text + "th";
                }
            } catch (Exception e) {
                // leaves modifiedString == null
            } 
            return modifiedString;
        }
    }
}
