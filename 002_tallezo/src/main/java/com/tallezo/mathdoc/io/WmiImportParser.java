package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

/**
 * Contract for parsers that build a model tree from a Reader or InputStream while keeping
 * active-model, attribute and encoding state between action calls.
 */
public interface WmiImportParser
{

    /**
     * These negative codes select how reportObjectWarning forwards a warning: as an object error,
     * as an unrecognized object or as an unsupported object. In WmiHashedImportParser any other
     * code is dropped.
     */
    public static final int WARNING_PARSE_ERROR = -1;
    public static final int WARNING_NO_ACTION = -2;
    public static final int WARNING_UNSUPPORTED = -3;

    /**
     * closeModel
     *  
     * Closes the model @a model or the active model if no model is passed in.
     * This operation may commit alterations to the model hierarchy as a result
     * of closing the model.
     *
     * If a model is passed in, it's expected that the model will be a primary
     * ancestor of the active model or an error will be reported.
     *
     * On top of this, the active model will be updated to the committed model's
     * parent model after it is closed.
     *
     * @param model the model who should be closed. If @a model does not assume a
     * parent position in the current model hierarchy, an error will be
     * reported.
     */
    public void closeModel(WmiModel model) throws WmiNoReadAccessException,
        WmiNoWriteAccessException;


    /**
     * Decodes a string.
     * 
     * @param content is the string to be decoded.
     * @return the decoded version of the string.
     */
    public String decode(String content);


    /**
     * defineTextContent
     * 
     * Given some text, this method commits this text to the active model.
     * 
     * @param content the content of the text model to append
     */
    public void defineTextContent(String content) throws WmiNoReadAccessException, WmiNoWriteAccessException;


    /**
     * flush
     *
     * Performs any clean-up and or extra operations that may be required
     * before the parser is destroyed.
     */
    public void flush();


    /**
     * getActiveCharAttributes
     * 
     * Returns the font attributes in use by the parser.
     *
     * @return a WmiFontAttributeSet that stores the info on the current font
     */
    public WmiFontAttributeSet getActiveCharAttributes();
    
    /**
     * getDocument
     * 
     * @return the root document of the model hierarchy to which this
     * parser is associated.
     */
    public WmiMathDocumentModel getDocument();


    /**
     * openModel
     * 
     * Opens the model @a model and initializes any associated data for the model
     * by seeding it from the model's parent node.
     *
     * @param model the model to open.
     */
    public void openModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException;


    /**
     * @param reader
     * @param root
     * @param offset
     * @return success status of the parse
     * @throws WmiParseException if the parse fails.
     * @throws WmiModelIndexOutOfBoundsException 
     * @throws WmiNoWriteAccessException 
     * @throws WmiNoReadAccessException 
     */
    public boolean parse(Reader reader, WmiCompositeModel root, int offset) throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;
    
    
    /**
     * @param inputStream
     * @param root
     * @param offset
     * @return success status of the parse
     * @throws WmiParseException if the parse fails.
     * @throws WmiModelIndexOutOfBoundsException 
     * @throws WmiNoWriteAccessException 
     * @throws WmiNoReadAccessException 
     */
    public boolean parse(InputStream inputStream, WmiCompositeModel root, int offset) throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;


    /**
     * popCharacterAttributes
     * 
     * Pops the on-top current character attribute set and makes it active.
     * 
     */
    public void popCharacterAttributes();


    /**
     * popTextEncoding
     * 
     * pops the active text encoding on top of the stack of encodings
     */
    public void popTextEncoding();


    /**
     * pushCharacterAttributes
     * 
     * Pushes a copy of the current character attribute set onto the stack and
     * makes this new set the current character attribute set.
     * 
     * @return the new attribute set for public modification/use
     */
    public WmiFontAttributeSet pushCharacterAttributes();


    /**
     * pushTextEncoding
     * 
     * Pushes an encoding type for the proceeding text onto a stack, so that
     * the encoding is only for the current opened/closed tags
     * 
     * @param encoding the encoding type
     */
    public void pushTextEncoding(String encoding);


    /**
     * Stores a parser observer with the parser. This observer will be informed of any error,
     * warning, or success actions that occur during parsing. 
     * 
     * @param listener is the clients WmiParseObserver.
     * @return true if the listener was accepted, false if it was not.
     */
    public boolean registerObserver(WmiParseObserver listener);


    /**
     * reportObjectError
     *
     * Passes the error on to the observer objects in the parser.
     *
     * @param objectName name of the object type that caused the error.
     * @param name information about the object.
     * @param model model that caused the error.
     * @param errorToReport This could be anything, but usually it is either
     * just a string or a Throwable.
     */
    public void reportObjectError(String objectName, Object name, WmiModel model, Object errorToReport);


    /**
     * reportObjectWarning
     *
     * Passes a warning on to the observer objects in the parser.
     *
     * @param warningCode
     * @param name
     * @param info
     * @param model
     * @param warningToReport This could be anything, but usually it is either
     * just a string or a Throwable.
     */
    public void reportObjectWarning(int warningCode, String name, Object info, WmiModel model, Object warningToReport);

    /**
     * setActiveCharAttributes
     * 
     * Sets the current character attribute set with the specified newAttributes.  The attributes
     * are added to the currently stored attributes.
     * 
     * @param newAttributes
     */
    public void setActiveCharAttributes(WmiAttributeSet newAttributes);
    
    /**
	 * Method confirmLicense
	 * 
	 * Will complete the licensing process if there is a valid licensing file
	 *  
	 * @param file The license file containing appropriate licensing information
	 */
    public boolean confirmLicense(File file);

}
