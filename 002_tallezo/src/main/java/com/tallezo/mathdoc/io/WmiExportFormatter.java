package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.util.WmiNamedWriter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.encoder.AbstractStringEncoder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Base class for exporters. A format pass runs beginFormat, then format(), then endFormat. The
 * writer and root model are held only for the length of that pass.
 */
public abstract class WmiExportFormatter
{

    public static final int FORMAT_SUCCESS = 0;
    public static final int FORMAT_FAILURE = -1;
    public static final int FORMAT_CANCEL = -2;

    private List observers;
    private Writer writer;
    private Stack writerStack;
    protected WmiModel rootModel;
    private AbstractStringEncoder encoder = null;
    private boolean clipboardAction = false;

    protected WmiExportFormatter()
    {
    }

    /**
     * Flushes any buffering of the data stream.
     *
     * @throws IOException
     */
    protected void flushBuffer() throws IOException
    {
        if (writer != null) {
            writer.flush();
        }
    }

    /**
     * Sets up the formatting environment preparing for a single run through
     * format().
     * <p>
     * The pair beginFormat/endFormat are responsbile for all the different
     * objects used in formatting. The main resources allocated are the
     * writer to which the document will be formatted and the root model
     * to format. The root model is accessible via the method getRootModel()
     * during the format pass.
     * <p>
     * All of these values are reset to null in end format.
     * @param writer an open Writer object to stream the formatted data into.
     * @param model the model that is to be formatted
     * @throws WmiFormatException
     * @throws WmiNoReadAccessException
     */
    protected void beginFormat(Writer writer, WmiModel model)
        throws WmiFormatException, WmiNoReadAccessException
    {
        // Both checks run before any field is set, so a rejected call leaves the formatter
        // unchanged.
        if (model == null)
        {
            throw new NullPointerException("model is null");
        }
        if (writer == null)
        {
            throw new NullPointerException("writer is null");
        }

        // the model must already hold a lock of type 0 or 1 before diving into the tree
        // export formatters can theoretically only format a document that they can read
        // it makes little sense to allow anything else
        if (!WmiModelLock.hasLock(model, WmiModelLock.READ_LOCK) &&
            !WmiModelLock.hasLock(model, WmiModelLock.WRITE_LOCK))
        {
            throw new WmiNoReadAccessException(model);
        }

        // These are set only after the read-lock check passes.
        this.writer = writer;
        this.rootModel = model;
    }

    /**
     * Restores all the member variables of the formatting process
     * to their initial state to allow the format process to be reused.
     * <p>
     * This method should only be called after all the formatting has been
     * completed.
     * @param writerShared indicates if the writer used for this format instance
     * is also used to write other data. If it is not, it will be closed.
     * @throws IOException
     * @see #flushBuffer()
     */
    protected void endFormat(boolean writerShared) throws IOException
    {
        // Every pushWriter must have been matched by popWriter by now. This is checked only when
        // assertions are enabled.
        assert writerStack == null || writerStack.isEmpty() : "writers remaining on writer stack";
        
        // The finally block resets the fields even if flush or close throws, so the formatter can
        // be reused. The encoder is cleared too, so an encoder given to setEncoder applies to one
        // pass only.
        try {
            flushBuffer();
            // A shared writer is flushed but left open for its owner.
            if (!writerShared) {
                writer.close();
            }
        } finally {
            writer = null;
            rootModel = null;
            encoder = null;
        }
    }

    /**
     * Returns the root model to be formatted.
     *
     * @return the root model to be formatted.
     */
    protected final WmiModel getRootModel()
    {
        return this.rootModel;
    }

    /**
     * Returns the filename associated with this formatter. If this formatter
     * hasn't been assigned a filename, null is returned.
     *
     * @return the filename associated with this formatter.
     */
    protected String getFilename()
    {
        String filename = null;
        if (this.writer instanceof WmiNamedWriter) {
            filename = ((WmiNamedWriter)this.writer).getFilename();
        }
        return filename;
    }

    /**
     * Returns the encoder for this formatter.
     *
     * @return the current encoder.
     */
    protected final AbstractStringEncoder getEncoder()
    {
        return this.encoder;
    }

    /**
     * Sets the encoder to use for this formatter.
     * <p>
     * If the formatter's canSetEncoder method returns false, the encoder will
     * not be set.
     *
     * @param encoder the encoder to use.
     * @see com.tallezo.util.encoder.AbstractStringEncoder
     */
    public final void setEncoder(AbstractStringEncoder encoder)
    {
        // When canSetEncoder is false the call is ignored silently, with no exception.
        if (this.canSetEncoder()) {
            this.encoder = encoder;
        }
    }

    protected AbstractStringEncoder createDefaultEncoder()
    {
        return RuntimeLocale.getExportEncoder();
    }

    /**
     * Indicates whether or not this formatter class allows an encoder to be set.
     *
     * @return true if the encoder can be set.
     */
    abstract public boolean canSetEncoder();

    /**
     * Provides a way to allow the formatter to make any needed alterations before being used.  This
     * method is usually used to bring up an options dialog for the user to set up the format.
     * Formatters should override this method to show dialogs, or perform similar functions.  If this
     * method returns false, the format method (see below) will not be called!
     *
     * @return boolean indicating whether or not the formatter should continue format
     */
    public boolean setOptions()
    {
        return true;
    }

    /**
     * Returns the document to be formatted. Most formatters won't need to
     * call this method.
     *
     * @return the WmiMathDocumentModel of the root model being formatted.
     */
    public final WmiMathDocumentModel getDocument()
    {
        return this.rootModel.getDocument();
    }

    /**
     * Privately wraps an exception as a WmiFormatException and then throws it
     * as a convenience
     *
     * @param e the exception to wrap and throw.
     * @throws WmiFormatException
     */
    protected final void throwFormatException(Exception e) throws WmiFormatException
    {
    	e.printStackTrace();
        // The writer active at the time of the failure goes into the exception along with the
        // message.
        throw new WmiFormatException(e.toString(), this.writer);
    }

    /**
     * Used to push a new writer into use, rather than the one that is passed in.  This
     * is needed for some of the table formatters, which typically start generating HTML for
     * the table, then go back and generate the begin and end statements.
     *
     * A valid use of this would be:
     *
     * pushWriter(StringWriter);
     *  ... write some stuff
     * popWriter();
     * ... you now have a StringWriter with the contents of what was written, without writing to the normal writer
     *
     * @param writer The new writer to write to.  For this to have a purpose, it should
     * be of a different type of writer than the writer that is being pushed.
     * @see #popWriter
     */
    public final void pushWriter(Writer writer)
    {
    	if (this.writerStack == null) {
    		this.writerStack = new Stack();
    	}
    	// The current writer, which may be null, is saved. The stack is created on first use.
    	this.writerStack.push(this.writer);
    	this.writer = writer;
    }
    
    /**
     * Returns to, and closes, the previous writer (a corresponding pushWriter()
     * must have matched this call) 
     *
     * @see #pushWriter
     */
    public final void popWriter() throws IOException
    {
    	if (this.writerStack == null || this.writerStack.isEmpty()) {
    		throw new IllegalStateException("writer stack is empty -- can't pop");
    	}

    	// The pushed writer is closed here. Callers must keep their own reference to read its
    	// contents; closing a StringWriter has no effect, so its text stays readable.
    	if (this.writer != null) {
    		this.writer.flush();
            this.writer.close();
    	}
    	this.writer = (Writer) this.writerStack.pop();
    }

    /**
     * Formats the document represented by the root model onto the writer.
     *
     * @param writer the writer where the export goes.
     * @param model the root model.
     * @return the completion status of the format; success, failure, or cancel
     * @throws WmiFormatException
     * @throws WmiNoReadAccessException
     */
    public final int format(Writer writer, WmiModel model) 
        throws WmiFormatException, WmiNoReadAccessException
    {
        return this.format(writer, model, false);
    }
    
    /**
     * A default encoder is created only when none was set before the call. Exceptions from
     * beginFormat escape before the try, when no state has been set.
     */
    private int format(Writer writer, WmiModel model, boolean writerShared) 
        throws WmiFormatException, WmiNoReadAccessException
    {
        this.beginFormat(writer, model);
        if (this.encoder == null) {
            this.encoder = this.createDefaultEncoder();
        }

        // Any exception from format() is printed and turned into FORMAT_FAILURE. Only an
        // IOException from endFormat escapes, rethrown as WmiFormatException, and then no result
        // is returned.
        int result = FORMAT_FAILURE;
        try {
            result = this.format();
        } catch (Exception e) {
        	e.printStackTrace();
            result = FORMAT_FAILURE;
            // Writers still pushed when format() failed are popped so the original writer is
            // active again for endFormat.
            while (this.writerStack != null && !this.writerStack.isEmpty()) {
                try {
                    this.popWriter();
                } catch (IOException popError) {
                    this.writer = (Writer) this.writerStack.pop();
                }
            }
        } finally {
            try {
                this.endFormat(writerShared);
            } catch (IOException e) {
                this.throwFormatException(e);
            }
        }

        return result;
    }
    
    /**
     * Runs a nested formatter on another formatter's current writer, which may be a pushed one.
     * The writer is shared, so the nested pass flushes it but never closes it. The encoder is
     * copied when the nested formatter allows it.
     */
    protected static int formatUsingExistingWriter(WmiExportFormatter writerFormatter,
            WmiExportFormatter formatter, WmiModel model)
        throws WmiFormatException, WmiNoReadAccessException
    {
        if (formatter.canSetEncoder()) {
            formatter.setEncoder(writerFormatter.getEncoder());
        }
        return formatter.format(writerFormatter.writer, model, true);
    }

    /**
     * Quite simply, performs the actual formatting.
     * <p>
     * This method is only called once per format pass; the state set up by
     * beginFormat() is reset after it returns.
     *
     * @return the completion status of the format; success, failure, or cancel
     * @throws WmiFormatException
     * @throws WmiNoReadAccessException
     */
    abstract protected int format() throws WmiFormatException, WmiNoReadAccessException;

    abstract protected boolean ignoreHiddenModels();

    public void openCompositeModel(WmiModelTag tag) throws IOException
    {
    }

    public void closeCompositeModel(WmiModelTag tag) throws IOException
    {
    }

    abstract public void writeMathModel(WmiMathModel model) throws WmiNoReadAccessException, IOException;

    abstract public void writeTextModel(WmiTextModel model) throws WmiNoReadAccessException, IOException;

    abstract public void writeAttribute(Object key, Object value) throws IOException;

    /**
     * Text goes through the encoder; writeBinary writes the string unchanged. Both need a writer,
     * so they work only between beginFormat and endFormat.
     */
    public final void writeText(String s) throws IOException
    {
        String finalString = this.transformForTextOutput(s);
        this.writeBinary(finalString);
    }

    public final void writeBinary(String s) throws IOException
    {
        this.writer.write(s);
    }

    /**
     * Applies any necessary transformations to the provided text string
     * such as text encoding, entity references, and escape characters.
     * 
     * @param text the unicode string to be transformed
     * @return the transformed text.
     * @see #encode(String)
     */
    protected String transformForTextOutput(String text)
    {
        return this.encode(text);
    }

    /**
     * Transforms the provided unicode text string using whatever encoder is
     * set on this formatter.
     *
     * @param s the text to translate.
     * @return the translated text.
     * @see WmiExportFormatter.setEncoder(AbstractStringEncoder)
     */
    protected String encode(String s)
    {
        String finalString = s;
        // Only strings with a character above 0x7F reach the encoder. "abc" is returned unchanged,
        // while a string containing 0xE9 is encoded.
        if ((this.encoder != null) && this.shouldEncode(s)){
            finalString = this.encoder.fromUnicode(s);
        }
        return finalString;
    }

    /**
     * Indicates whether or not the formatter should attempt to encode a
     * unicode string.
     * <P>
     * Currently, this method returns true if the string contains any
     * character > 0x7F.
     *
     * @param s the text to test.
     * @return true if the formatter should attempt to encode it.
     */
    protected boolean shouldEncode(String s)
    {
        // An empty string returns false.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (0x7F < ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows an export filter to register itself as an observer of
     * export processes.
     *
     * @param formatObserver
     * @return always true
     */
    public boolean registerObserver(WmiFormatObserver formatObserver)
    {
        // A null observer is ignored. The same observer registered twice is notified twice.
        if (formatObserver != null){
            if (this.observers == null){
                this.observers = new ArrayList();
            }
            this.observers.add(formatObserver);
        }
        return true;
    }

    /**
     * Allows a formatter to pass on information about errors encountered
     * as it formats documents.
     *
     * @param model
     * @param details
     * @see WmiFormatObserver.modelError(WmiModel, Object)
     */
    public void reportModelError(WmiModel model, Object details)
    {
        // Observers are notified in the order they were registered.
        if (this.observers != null){
            for (int i = 0; i < this.observers.size(); i++){
                WmiFormatObserver obsv = (WmiFormatObserver)this.observers.get(i);
                obsv.modelError(model, details);
            }
        }
    }

    protected void reportFormatBegin()
    {
        if (this.observers != null){
            for (int i = 0; i < this.observers.size(); i++){
                WmiFormatObserver obsv = (WmiFormatObserver)this.observers.get(i);
                // getDocument reads the root model, so this works only during a format pass.
                obsv.formatBegin(this.getDocument());
            }
        }
    }

    protected void reportFormatEnd()
    {
        if (this.observers != null){
            for (int i = 0; i < this.observers.size(); i++){
                WmiFormatObserver obsv = (WmiFormatObserver)this.observers.get(i);
                obsv.formatEnd(this.getDocument());
            }
        }
    }

    protected void reportUnrecognizedTag(WmiModel model)
    {
        if (this.observers != null){
            for (int i = 0; i < this.observers.size(); i++){
                WmiFormatObserver obsv = (WmiFormatObserver)this.observers.get(i);
                obsv.unrecognizedModelTag(model);
            }
        }
    }
    
    /**
     * Given a model and a docView, generate a view for that model, as a child of the docView.
     * This is generally only used by export formatters that rely on the geometry information
     * from views.
     * 
     * The returned view will not be part of a view tree!
     * 
     * This can possibly return null if the document view has no view factory.  Composite models
     * get a view directly from the factory; leaf models get a temporary view inside a paragraph
     * context, albeit with possible inaccuracies in geometry.
     * 
     * @param model
     * @param docView
     * @return the created view, or null
     * @throws WmiNoReadAccessException
     */
    protected WmiView modelToView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException{
        // Composite models get a view straight from the factory. Leaf models need a paragraph
        // context. The result is null when the view factory is missing.
        WmiView view = null;
        
        WmiViewFactory factory = docView.getViewFactory();
        if (factory != null){
            if (model instanceof WmiCompositeModel) {
                // we can make a view for composite models out of context
                // this could produce simple views like spaces, or break with math composites
                // pretty badly, but it's better than nothing
                
                view = factory.createView(model, docView);
            }
            else {
                view = createTemporaryLeafView(model, docView, factory);                
            }
        }
        
        // layoutview will cause view children to be constructed and aligned.
        if (view instanceof WmiPositionedView) {
            ((WmiPositionedView)view).layoutView();
        }        
        
        return view;
    }
    
    /**
     * Create a temporary view for leaf models where factory.createView would fail without
     * a context for it.  The returned view should NOT be used in any material way, but it
     * can be interrogated for geometry and width and things.
     * @param model
     * @param docView
     * @return the created leaf view
     * @throws WmiNoReadAccessException
     */
    private WmiView createTemporaryLeafView(WmiModel model, WmiMathDocumentView docView, WmiViewFactory factory) throws WmiNoReadAccessException{
        WmiParagraphModel paragraph = null;
        
        // Do we have a model context?
        WmiCompositeModel testModel = WmiModelUtil.findAncestorOfClass(model, WmiParagraphModel.class);
        // Uses the model's enclosing paragraph when there is one. Otherwise a fresh paragraph is
        // created, and it is not added to the document.
        if (testModel instanceof WmiParagraphModel) {
            // We DO have a paragraph-like thing; 
            paragraph = (WmiParagraphModel)testModel;
        } else {
            // otherwise, we make our own paragraph context
            paragraph = new WmiParagraphModel(getDocument());
        }

        WmiParagraphView paraView = new WmiParagraphView(paragraph, docView);

        // Now... make the child under that
        WmiView newView = factory.createView(model, paraView);
        
        // link that model/view up!
        paraView.appendView(newView);
        
        return newView;
    }

    public boolean isClipboardAction()
    {
        return this.clipboardAction;
    }

    public void setClipboardAction(boolean clipboardAction)
    {
        this.clipboardAction = clipboardAction;
    }
}
