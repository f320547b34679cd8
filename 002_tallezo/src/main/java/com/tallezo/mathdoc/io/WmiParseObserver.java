package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * An interface for handling the notifications called by the document parser
 * during parse events. When the parser is interpreting the list of tokens
 * and building the document model, it will generate certain events as it
 * runs.
 * These events can be passed to an observer that exists on the parser.
 */
public interface WmiParseObserver
{
	/**
	 * Indicate that a parse has started.
	 * @param document
	 */
    public void parseBegin( WmiMathDocumentModel document );

    /**
     * Indicate that a parse has finished. This allows the document to
     * compute values that are based on the results of parsing.
     * @param document
     */
    public void parseEnd( WmiMathDocumentModel document );

    /**
     * Indicate that the parse has introduced a problem into the model.
     * @param description Provide a description of what this error is.
     * @param errorObject
     * @param parent
     * @param data
     * 
     */
    public void objectError( String description, Object errorObject, WmiModel parent, Object data );

    /**
     * If the parser encounters a token that is recognised but not supported
     * by the document parser, that token must be logged. That can be done 
     * with this callback. 
     * @param description
     * @param data
     * 
     */
    public void unsupportedInputObject( String description, Object data );

    /**
     * If the parser encounters a token that is not in the list of tokens
     * well-known to the parser, then this is called.
     * @param description
     * @param data
     * 
     */
    public void unrecognizedInputObject( String description, Object data );
}
