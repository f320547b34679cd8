package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.util.ResourceLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Tool for writing out the contents of a model and optionally all of its
 * children.
 * 
 */
public class WmiModelWriter
{

    /** Default indentation */
    private static final int DEFAULT_INDENT = 2;

    /** Layout styles section tag */
    private static final String LAYOUT_TABLE = "Layout Styles"; //$NON-NLS-1$

    /** Font styles section tag */
    private static final String FONT_TABLE = "Font Styles"; //$NON-NLS-1$

    /** ellipsis that appears after truncated strings */
    private static final String ELLIPSIS = "..."; //$NON-NLS-1$

    /** Model is not included in the report */
    private static final int UNSELECTED = 0;

    /** Model is partially included in the report */
    private static final int PARTIAL = 1;

    /** Model is fully included in the report */
    private static final int SELECTED = 2;

    /**
     * Creates the WmiModWriter that will print to <code>output</code>.
     * 
     * @param output
     *            the PrintStream used to log events.
     */
    public WmiModelWriter(PrintStream output)
    {
        this.out = output;
    }

    /**
     * Compares the results with the contents of a file
     * 
     * @param resourceFile -
     *            the resource file name
     * @param results -
     *            the results to compare
     * @return true if the results and the file contents match
     * @throws FileNotFoundException
     *             if the file cannot be found
     * @throws IOException
     *             if there is an i/o problem reading the file
     */
    public static boolean compareResults( String resourceFile, String results ) throws FileNotFoundException, IOException
    {
        return compareResults( resourceFile, results, true );
    }

    /**
     * Compares the results with the contents of a file
     * 
     * @param resourceFile -
     *            the resource file name
     * @param results -
     *            the results to compare
     * @param ignoreWhitespace
     *            if true any sequence of white space in one input is allowed to
     *            match a single white space in the other
     * @return true if the results and the file contents match
     * @throws FileNotFoundException
     *             if the file cannot be found
     * @throws IOException
     *             if there is an i/o problem reading the file
     */
    public static boolean compareResults( String resourceFile, String results, boolean ignoreWhitespace ) throws FileNotFoundException, IOException
    {
        InputStream fileStream = ResourceLoader.getResourceAsStream( resourceFile );
        if( fileStream == null )
        {
            throw new FileNotFoundException( resourceFile );
        }

        // If an end condition is found, then clear success and exit the loop
        boolean success = true;
        try
        {

        // The file is read one byte at a time and each byte is compared as a char, so the
        // comparison runs byte by byte rather than by decoded characters.
        int value = fileStream.read();
        // results must hold at least one character, because charAt(0) throws
        // StringIndexOutOfBoundsException on an empty string.
        char ch = results.charAt( 0 );
        // The loop ends when index reaches the length of results. Running out of file first also
        // ends it, as a mismatch.
        for( int index = 0; index != results.length(); )
        {
            ch = results.charAt( index );
            // Whitespace in results is anything at or below a space, so control characters are
            // skipped along with blanks.
            if( ignoreWhitespace && ch <= ' ' )
            {
                // The expected character is whitespace, consume the next char from the buffer, and try again...
                index++;
                continue;
            }

            // If the end of the file stream has been reached, the file is short: fail the test
            if( value < 0 )
            {
                success = false;
                break;
            }

            // If the next char from the input stream is whitespace, and
            // ignoreWhitespace is turned on, then we'll consume the character and
            // try again
            if( ( ignoreWhitespace && value <= 32 ) || value == '\r' )
            {
                value = fileStream.read();
                continue;
            }

            // If the next char in the input stream doesn't match the expected value,
            // fail the test
            if( Character.toLowerCase( (char) value ) != Character.toLowerCase( ch ) )
            {
                success = false;
                break;
            }

            // Continue the next iteration
            index++;
            value = fileStream.read();
        }

        // Content left in the file after the results, other than whitespace, is a mismatch too
        while( value >= 0 && ( ( ignoreWhitespace && value <= 32 ) || value == '\r' ) )
        {
            value = fileStream.read();
        }
        if( value >= 0 )
        {
            success = false;
        }
        }
        finally
        {
            fileStream.close();
        }

        return success;
    }

    /**
     * prints the details of <code>model</code> and its children to the out
     * PrintStream.
     * 
     * @param model -
     *            the model to write out
     * @param verbose -
     *            if true show the model details and its attributes
     * @param indent -
     *            the amount of space to to indent subcomponents
     * @param modelsMap -
     *            optional table containing models to be included in the report.
     *            The items in the table are Boolean values indicating whether
     *            the model is fully or partially included.
     */
    private void report( WmiModel model, boolean verbose, int indent, WeakHashMap modelsMap ) throws WmiNoReadAccessException
    {
        try
        {
            // With no map every model counts as fully selected. With a map, models missing from it
            // are unselected.
            int selected = SELECTED;
            if( modelsMap != null )
            {
                selected = UNSELECTED;

                // A true value in the map means fully selected and false means partial. Partial
                // models print their tag but no attributes.
                Boolean fully = (Boolean) modelsMap.get( model );
                if( fully != null )
                {
                    selected = ( fully.booleanValue() ) ? SELECTED : PARTIAL;
                }
            }
            // The style table is printed before the document's own opening tag, at the same
            // indent.
            if( model instanceof WmiMathDocumentModel )
            {
                if( processStyles )
                {
                    reportStyleTable( (WmiMathDocumentModel) model, verbose, indent );
                }
            }

            // Ignore 0 length models if zlTag is selected...
            boolean allowed = !zlTagIgnore || !ignoreZeroLength.contains( model.getTag() ) || !( model instanceof WmiTextModel ) || ( (WmiTextModel) model ).getLength() != 0;

            if( ( selected != UNSELECTED ) && allowed )
            {
                writeIndent( indent );

                // report the model along with all of the verbose attributes
                out.print( ( verbose ) ? "<" : ">" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( model );
                if( verbose )
                {
                    if( selected == SELECTED )
                    {
                        // Attributes start on a new line. The indent is rewritten only when some
                        // were printed, so the closing ">" lines up with the tag.
                        if( writeVerboseAttributes( model.getAttributesForRead(), indent + 1 ) )
                        {
                            writeIndent( indent );
                        }
                    }
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();
            }

            // Unselected composites are not descended into, so models under them are never
            // reported, even if they appear in the map.
            if( ( model instanceof WmiCompositeModel ) && ( selected != UNSELECTED ) )
            {
                WmiCompositeModel branch = (WmiCompositeModel) model;
                int n = branch.getChildCount();
                for( int i = 0; i < n; i++ )
                {
                    // Now recurse all of the submodels
                    report( branch.getChild( i ), verbose, indent + 2, modelsMap );
                }
            }
            else
            {
                if( ( model instanceof WmiTextModel ) && ( selected != UNSELECTED ) && allowed )
                {
                    // write out the text contents...
                    writeIndent( indent + 1 );
                    WmiTextModel textModel = (WmiTextModel) model;
                    out.println( new StringBuilder( "[" ).append( textModel.getText() ).append( "]" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            if( ( selected != UNSELECTED ) && allowed )
            {
                writeIndent( indent );
                // report the closing tag for the model
                out.print( verbose ? "</" : "<" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( model );
                if( verbose )
                {
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();
            }

        }
        catch( NullPointerException npe )
        {
            // This is probably some localized tool error or hack. Do nothing.
        }

    }

    /**
     * Writes out a short description of a DAG: its class, type, identity,
     * data and length
     * 
     * @param key -
     *            the attribute key under which <code>dag</code> appears
     * @param dag -
     *            the dag template
     */
    private void writeDag( Object key, Dag dag )
    {
        StringBuffer buffer = new StringBuffer();

        int type = dag.getType();
        // type must be a valid index into DagBuilder.CLASS_NAMES, or this throws
        // ArrayIndexOutOfBoundsException.
        buffer.append( new StringBuilder( String.valueOf( DagBuilder.CLASS_NAMES[ type ] ) ).append( "#" ).append( type ).toString() ); //$NON-NLS-1$
        // The identity hash tells apart distinct Dag instances that print the same data.
        buffer.append( new StringBuilder( " {" ).append( System.identityHashCode( dag ) ).append( "} '" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append( new StringBuilder( String.valueOf( dag.getData() ) ).append( "' - " ).toString() ); //$NON-NLS-1$
        int length = dag.getLength();
        if( length > 0 )
        {
            buffer.append( new StringBuilder( " (" ).append( length ).append( ")" ).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The line reads like "key=<class>#<type> {<identity>} '<data>' -  (<length>)". The length
        // part appears only when it is positive.
        out.println( key + "=" + buffer ); //$NON-NLS-1$
    }

    /**
     * Writes out <code>n</code> blank spaces to the out stream;
     * 
     * @param n
     *            the number of spaces to write.
     */
    private void writeIndent( int n )
    {
        for( int i = 0; i < n; i++ )
        {
            out.print( " " ); //$NON-NLS-1$
        }
    }

    /**
     * Iterates through the attributes and prints them in a tree under its model
     * name. Attribute values are truncated to the maximum attribute length if
     * one is set, and DAG values are written in abbreviated form.
     * 
     * @param attr -
     *            The attributeSet to be updated.
     * @param indent -
     *            how much the string buffer should be idnented
     * @return true if there were any attributes to report and false
     *         otherwise.
     */
    private boolean writeVerboseAttributes( WmiAttributeSet attr, int indent )
    {
        boolean hasAttributes = false;
        try
        {
            Iterator<?> attrit = null;
            // A null or empty set reports nothing and returns false.
            if( ( attr != null ) && ( attr.getAttributeCount() > 0 ) )
            {
                Enumeration<?> atte = attr.getAttributeNames();
                if( atte != null )
                {
                    // for human readability, we're going to put all of the
                    // attributes in a tree set
                    TreeSet<Object> sortedAttr = new TreeSet<Object>();
                    while( atte.hasMoreElements() )
                    {
                        Object obj = atte.nextElement();
                        if( obj != null )
                        {
                            sortedAttr.add( obj.toString() );
                        }
                    }
                    // This is true once any name exists, even if every one of them is ignored
                    // later. In that case only the leading newline is written.
                    if( !sortedAttr.isEmpty() )
                    {
                        hasAttributes = true;
                        out.println();
                    }

                    attrit = sortedAttr.iterator();
                }
            }
            if( attrit != null )
            {
                // write out all of the attributes in this attribute set
                while( attrit.hasNext() )
                {
                    Object next = attrit.next();
                    // Only ignored entries that are themselves Strings can match here, because the
                    // names were converted with toString.
                    if( !ignoreAttributes.contains( next ) )
                    {
                        writeIndent( indent );
                        Object value = attr.getAttribute( next );
                        // Dag values are written by writeDag and are never truncated.
                        if( value instanceof Dag )
                        {
                            // abbreviate references to DAGs to keep the
                            // output short
                            writeDag( next, (Dag) value );
                            continue;
                        }
                        // A negative maximum disables truncation. With a maximum of 5, "abcdefgh"
                        // becomes "abcde..."; with 0, only "..." remains.
                        if( ( value != null ) && ( maxAttributeLength >= 0 ) )
                        {
                            StringBuffer buffy = new StringBuffer( value.toString() );
                            if( buffy.length() > maxAttributeLength )
                            {
                                buffy.setLength( maxAttributeLength );
                                buffy.append( ELLIPSIS );
                                value = buffy.toString();
                            }
                        }
                        out.println( next + "=" + value ); //$NON-NLS-1$
                    }
                }
            }
        }
        catch( Exception e )
        {
            WmiErrorLog.log( e );
        }
        return hasAttributes;
    }

    /**
     * call to ignore the following attribute when reporting the model hierarchy
     * 
     * @param attribute -
     *            the attribute key name to be ignored
     */
    public void ignoreAttribute( Object attribute )
    {
        ignoreAttributes.add( attribute );
    }

    /**
     * Ignore the nodes of type zeroLengthTag with a zero-length text child
     * 
     * @param zeroLenTag -
     *            the zero-length model tag
     */
    public void ignoreZeroLengthModel( WmiModelTag zeroLenTag )
    {
        // Zero-length ignoring stays on once set. resetIgnoreAttributes does not turn it off.
        zlTagIgnore = true;
        ignoreZeroLength.add( zeroLenTag );
    }

    /**
     * prints the details of <code>model</code> and its children to the out
     * PrintStream.
     * 
     * @param model -
     *            the model to write out
     * @param verbose -
     *            if true show the model details and its attributes
     */
    public void report( WmiModel model, boolean verbose ) throws WmiNoReadAccessException
    {
        report( model, verbose, DEFAULT_INDENT );
    }

    /**
     * prints the details of <code>model</code> and its children to the out
     * PrintStream.
     * 
     * @param model -
     *            the model to write out
     * @param verbose -
     *            if true show the model details and its attributes
     * @param indent -
     *            the amount of space to to indent subcomponents
     */
    public void report( WmiModel model, boolean verbose, int indent ) throws WmiNoReadAccessException
    {
        report( model, verbose, indent, null );
    }

    /**
     * Report only the indicated selection. All of fully selected models in the
     * selection as well as their parents will be included.
     * 
     * @param document -
     *            Parent document that specifies the range the selection and its
     *            context
     * @param verbose -
     *            if true show the model details and its attributes
     * @param selection -
     *            the model selection
     */
    public void report( WmiMathDocumentModel document, boolean verbose, WmiModelPathInterval selection ) throws WmiNoReadAccessException
    {
        WeakHashMap modelsMap = null;
        try
        {
            // With no selection the whole document is reported.
            WmiModel root = document;
            if( selection != null )
            {
                // Walk through the interval and selected models
                modelsMap = new WeakHashMap();
                // The walker marks every model on the interval as fully or partially selected in
                // the map.
                WmiModelWriter.WmiModelSelectionWriter walker = new WmiModelSelectionWriter( modelsMap );
                selection.walkInterval( document, walker );

                // The report starts at the common parent of both endpoints, not at the document,
                // so unrelated parts of the document are left out.
                WmiModelPath rootPath = WmiModelPath.commonParent( selection.getLowerBound(), selection.getUpperBound() );
                root = rootPath.getModelPosition( document ).getModel();
            }

            // Dump the contents, starting with the common parent to both
            // endpoints
            report( root, verbose, DEFAULT_INDENT, modelsMap );
        }
        catch( NullPointerException npe )
        {
            // This is probably some localized tool error or hack. Do nothing.
        }
        finally
        {
            // Dispose of the selection map
            if( modelsMap != null )
            {
                modelsMap.clear();
            }
            if( out != null )
            {
                out.flush();
            }
        }
    }

    /**
     * prints the document style table to the out PrintStream
     * 
     * @param doc -
     *            the document whose styles are to be written
     * @param verbose -
     *            if true show the model details and its attributes
     * @param indent -
     *            the amount of space to to indent subcomponents
     */
    public void reportStyleTable( WmiMathDocumentModel doc, boolean verbose, int indent ) throws WmiNoReadAccessException
    {
        try
        {
            // write out font styles
            Iterator<?> fontStyles = doc.getFontStyleNames();
            if( fontStyles.hasNext() )
            {
                writeIndent( indent );
                out.print( ( verbose ) ? "<" : ">" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( FONT_TABLE );
                if( verbose )
                {
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();

                // copy all of the names into a sored list
                TreeSet<Object> sortedFonts = new TreeSet<Object>();
                while( fontStyles.hasNext() )
                {
                    sortedFonts.add( fontStyles.next() );
                }

                fontStyles = sortedFonts.iterator();
                while( fontStyles.hasNext() )
                {
                    writeIndent( indent + DEFAULT_INDENT );
                    // write each attribute for each style set
                    String name = (String) fontStyles.next();
                    WmiAttributeSet font = doc.getFontStyle( name );
                    out.print( name );
                    // In verbose mode the attributes are written on the lines after the name.
                    if( verbose )
                    {
                        if( !writeVerboseAttributes( font, indent + DEFAULT_INDENT + 1 ) )
                        {
                            out.println();
                        }
                    }
                    else
                    {
                        out.println();
                    }
                }
                writeIndent( indent );
                out.print( ( verbose ) ? "</" : "<" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( FONT_TABLE );
                if( verbose )
                {
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();
            }

            // write out layout styles
            Iterator<?> layoutStyles = doc.getLayoutStyleNames();
            if( layoutStyles.hasNext() )
            {
                writeIndent( indent );
                out.print( ( verbose ) ? "<" : ">" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( LAYOUT_TABLE );
                if( verbose )
                {
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();

                // copy all of the names into a sored list
                TreeSet<Object> sortedLayouts = new TreeSet<Object>();
                while( layoutStyles.hasNext() )
                {
                    sortedLayouts.add( layoutStyles.next() );
                }

                layoutStyles = sortedLayouts.iterator();
                while( layoutStyles.hasNext() )
                {
                    writeIndent( indent + DEFAULT_INDENT );
                    // write each attribute for each style set
                    String name = (String) layoutStyles.next();
                    WmiAttributeSet layout = doc.getLayoutStyle( name );
                    out.print( name );
                    if( verbose )
                    {
                        if( !writeVerboseAttributes( layout, indent + DEFAULT_INDENT + 1 ) )
                        {
                            out.println();
                        }
                    }
                    else
                    {
                        out.println();
                    }
                }
                writeIndent( indent );
                out.print( ( verbose ) ? "</" : "<" ); //$NON-NLS-1$ //$NON-NLS-2$
                out.print( LAYOUT_TABLE );
                if( verbose )
                {
                    out.print( ">" ); //$NON-NLS-1$
                }
                out.println();
            }
        }
        catch( NullPointerException npe )
        {
            // This is probably some localized tool error or hack. Do nothing.
        }
    }

    /**
     * Clear all of the attributes to ignore
     */
    public void resetIgnoreAttributes()
    {
        ignoreAttributes.clear();
    }

    /**
     * truncates any attribute values that are over <code>value</code>
     * characters long
     * 
     * @param value -
     *            the max attribute length
     */
    public void setMaximumAttributeLength( int value )
    {
        // A negative value disables truncation, and 0 reduces every non-Dag value to just the
        // ellipsis.
        maxAttributeLength = value;
    }

    /**
     * Indicate whether or not to include the style table in the report
     * 
     * @param newValue
     */
    public void setProcessStyleTable( boolean newValue )
    {
        this.processStyles = newValue;
    }

    /**
     * The default of -1 means attribute values are not truncated.
     */
    private int maxAttributeLength = -1;
    private HashSet ignoreAttributes = new HashSet();
    private boolean zlTagIgnore = false;
    /**
     * Tags whose empty text models are left out of the report when zlTagIgnore is set.
     */
    private HashSet ignoreZeroLength = new HashSet();
    private PrintStream out = null;
    private boolean processStyles = true;

    /**
     * Implementation of the WmiModelPathWalker interface to collect and tag
     * models to be included in the report.
     */
    protected static class WmiModelSelectionWriter implements WmiModelPathInterval.WmiModelPathWalker
    {
        /** Map model to fully (true) or partially (false) selected */
        private WeakHashMap modelsMap;

        /**
         * Constructs the writer
         * 
         * @param modelsMap
         *            -optional table to populate with selected models
         */
        protected WmiModelSelectionWriter( WeakHashMap modelsMap )
        {
            this.modelsMap = modelsMap;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.mathdoc.model.WmiModelPathInterval.WmiModelPathWalker#visitModel(com.tallezo.mathdoc.model.WmiModel,
         *      boolean)
         */
        public void visitModel( WmiModel model, boolean fullySelected )
        {
            // Check for tags only on leaf models
            fullySelected |= ( model instanceof WmiTextModel );

            // Tag all models on the interval as fully or partially selected
            modelsMap.put( model, new Boolean( fullySelected ) );
        }
    }

}
