/*
 * Imports plain text line by line into a composite model. parse checks the root, its write lock
 * and the insertion offset, then reads lines; for each line the subclass accepts through
 * isLineValid, it opens a paragraph, adds a text model with the current character attributes and
 * closes the paragraph. openModel and closeModel move activeModel down and back up the hierarchy,
 * and closeModel hands the finished model to commitChild. commitChild inserts root-level children
 * at an advancing offset and appends deeper ones. rootModel, activeModel and the offset are set
 * only inside parse and cleared in its finally block. The encoding, observer and reporting hooks
 * do nothing.
 */
package com.tallezo.mathdoc.io.text;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.WmiParseObserver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;

public abstract class WmiAbstractTextParser implements WmiImportParser
{
    /**
     * Model that receives newly committed children; null outside a parse.
     */
    private WmiModel activeModel = null;

    // state maintained while parsing a document
    private Stack charAttributeStack = new Stack();

    // insertion offset within the root model
    private int rootLevelOffset = 0;

    // current text attribute settings
    protected WmiFontAttributeSet charAttr = new WmiFontAttributeSet();

    // parse context
    protected WmiCompositeModel rootModel = null;

    protected WmiAbstractTextParser()
    {
    }

    /**
     * Inserts a newly parsed model into the active model. Children of the root
     * model are inserted at the current root-level offset; all other models are
     * appended.
     *
     * @param newChild the model to insert
     */
    protected void commitChild(WmiModel newChild)
            throws WmiNoWriteAccessException
    {
        // A null child, or an active model that is not composite, is dropped without error.
        if (newChild != null)
        {
            WmiModel parent = getActiveModel();
            if (parent instanceof WmiCompositeModel)
            {
                WmiCompositeModel compositeParent = (WmiCompositeModel) parent;
                if (compositeParent == rootModel)
                {
                    try
                    {
                        // Post-increment inserts at the current offset, then moves it past the new
                        // child.
                        compositeParent.addChild(newChild, rootLevelOffset++);
                    }
                    catch (WmiModelIndexOutOfBoundsException impossible)
                    {
                        // parse rejected offsets outside 0 to the child count, and each insertion
                        // raises the count along with the offset; an index error here is logged,
                        // not rethrown.
                        WmiErrorLog.log(impossible);
                    }
                }
                else
                {
                    compositeParent.appendChild(newChild);
                }
            }
        }
    }

    /**
     * Lines for which this returns false produce no model, but reading continues.
     */
    protected abstract boolean isLineValid(String line);

    protected WmiModel getActiveModel()
    {
        return activeModel;
    }

    protected WmiTextParagraphImportAction getParagraphAction()
    {
        return new WmiTextParagraphImportAction();
    }

    protected boolean parseBuffer(BufferedReader in)
            throws IOException, WmiNoReadAccessException,
            WmiNoWriteAccessException
    {
        boolean success = true;
        String line = in.readLine();
        // parseLine returns true in this class, so the loop ends only at end of input unless an
        // override returns false.
        while (success && line != null)
        {
            success = parseLine(line);
            line = in.readLine();
        }
        return success;
    }

    protected boolean parseLine(String line)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (isLineValid(line))
        {
            // For line "x" at root: beginAction makes a new paragraph active, defineTextContent
            // appends a text model to it, and endAction's closeModel(null) makes root active again
            // and inserts the paragraph at rootLevelOffset.
            WmiImportAction stringAction = getParagraphAction();
            stringAction.beginAction(this, line);
            defineTextContent(line);
            stringAction.endAction(this, line);
        }
        return true;
    }

    public void closeModel(WmiModel model)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A null argument closes whatever model is active.
        if (model == null)
        {
            model = activeModel;
        }
        else
        {
            // verify that model represents part of the current model hierarchy
            while (activeModel != null && model != activeModel)
            {
                activeModel = activeModel.getParent();
            }
            if (activeModel == null)
            {
                // can't find model in current model hierarchy
                return;
            }
        }
        if (model != null)
        {
            // reset the current active model to its parent
            activeModel = activeModel.getParent();
            commitChild(model);
        }
    }

    public String decode(String data)
    {
        return data;
    }

    /** {@inheritDoc} */
    public void defineTextContent(String textContent)
            throws WmiNoWriteAccessException
    {
        if (textContent != null)
        {
            WmiModel textModel = new WmiTextModel(getDocument(), textContent, getActiveCharAttributes());
            commitChild(textModel);
        }
    }

    public void flush()
    {
        WmiMathDocumentModel doc = getDocument();
        if (doc != null)
        {
            try
            {
                // Runs only during a parse, since getDocument returns null once parse clears
                // rootModel.
                doc.update(null);
            }
            catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /** {@inheritDoc} */
    public WmiFontAttributeSet getActiveCharAttributes()
    {
        return charAttr;
    }

    /**
     * Returns the document representing the root context of the parse.  Should
     * only be called when parsing is in progress.
     *
     * @return the document being parsed, or <code>null</code> if parsing is not in progress.
     */
    public WmiMathDocumentModel getDocument()
    {
        return rootModel == null ? null : rootModel.getDocument();
    }

    public void openModel(WmiModel newModel) throws WmiNoWriteAccessException
    {
        if (newModel != null)
        {
            WmiModel parentModel = getActiveModel();
            // If the active model is not composite, the new model is ignored and activeModel is
            // unchanged.
            if (parentModel instanceof WmiCompositeModel)
            {
                newModel.setParent((WmiCompositeModel) parentModel);
                activeModel = newModel;
            }
        }
    }

    public boolean parse(InputStream in, WmiCompositeModel rootContext, int insertionOffset)
            throws WmiParseException, WmiNoReadAccessException,
            WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // No charset is given, so the platform default charset decodes the stream.
        return parse(new InputStreamReader(in), rootContext, insertionOffset);
    }

    public boolean parse(Reader in, WmiCompositeModel rootContext, int insertionOffset)
            throws WmiParseException, WmiNoReadAccessException,
            WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        if (rootContext == null)
        {
            throw new WmiParseException("Bad parameter", in);
        }
        // All checks run before any parse state is set, so a rejected call leaves the parser
        // untouched.
        if (!WmiModelLock.hasLock(rootContext, WmiModelLock.WRITE_LOCK))
        {
            throw new WmiNoWriteAccessException(rootContext);
        }
        if (insertionOffset < 0)
        {
            throw new WmiModelIndexOutOfBoundsException(rootContext, insertionOffset);
        }
        else if (insertionOffset > rootContext.getChildCount())
        {
            throw new WmiModelIndexOutOfBoundsException(rootContext, insertionOffset);
        }

        boolean result = false;
        // Clearing drops attribute sets pushed but never popped in an earlier parse.
        charAttributeStack.clear();
        try
        {
            rootModel = rootContext;
            rootLevelOffset = insertionOffset;
            activeModel = rootModel;

            BufferedReader buf = new BufferedReader(in);
            result = parseBuffer(buf);
        }
        catch (IOException e)
        {
            throw new WmiParseException(e.toString(), in);
        }
        finally
        {
            try
            {
                // Reset in finally so the parser holds no reference to the document after success
                // or failure, then the root is updated once.
                activeModel = null;
                rootModel = null;
                rootContext.update(null);
            }
            catch (WmiNoUpdateAccessException impossible)
            {
                WmiErrorLog.log(impossible);
            }
        }
        return result;
    }

    public void popCharacterAttributes()
    {
        if (!charAttributeStack.empty())
        {
            // The saved copy replaces charAttr; an empty stack leaves the attributes as they are.
            charAttr = (WmiFontAttributeSet) charAttributeStack.peek();
            charAttributeStack.pop();
        }
    }

    public void popTextEncoding()
    {
        return;
    }

    public WmiFontAttributeSet pushCharacterAttributes()
    {
        // Saves a copy but returns the live set, so the caller's edits change the active
        // attributes until pop restores the copy.
        charAttributeStack.push(charAttr.copyAttributes());
        return getActiveCharAttributes();
    }

    public void pushTextEncoding(String encoding)
    {
        return;
    }

    public boolean registerObserver(WmiParseObserver observer)
    {
        return false;
    }

    public void reportObjectError(String message, Object o, WmiModel context,
        Object r)
    {
        return;
    }

    public void reportObjectWarning(int type, String message, Object o, WmiModel context,
        Object r)
    {
        return;
    }

    /**
     * The argument is ignored; attributes change only through push and pop.
     */
    public void setActiveCharAttributes(WmiAttributeSet newstyle)
    {
        // not currently supported
        return;
    }

    public boolean confirmLicense(File file) {
        return true;
    }

}
