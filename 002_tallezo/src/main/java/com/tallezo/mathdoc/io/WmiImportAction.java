package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * The <CODE>WmiImportAction</CODE> interface allows users to extend or modify
 * the set of actions that can be taken during parsing. These actions provide
 * the link to the parser semantics and are basically event handlers
 * that are invoked by the parser while scanning an input source.
 *
 * The <CODE>WmiImportParser</CODE> maintains a mapping of the action name to
 * an action that it shall process. This allows new and/or updated actions to
 * be added without changing the base parser, just the parse action table that
 * it holds.
 *
 */
public interface WmiImportAction
{

    /**
     * Executed when the action is first invoked by the parser.
     *
     * @param parser is the instance of the parser being invoked.
     * @param owner is the object that owns the action. Most frequently this is
     * a model to which the action is associated with.
     * @throws WmiNoReadAccessException if unable to read from the model.
     * @throws WmiNoWriteAccessException if unable to write to the model.
     */
    public void beginAction(WmiImportParser parser, Object owner) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Executed when the action is completed or shutdown by the parser.
     *
     * @param parser is the instance of the parser being invoked.
     * @param owner is the object that owns the action. Most frequently this is
     * a model to which the action is associated with.
     * @throws WmiNoReadAccessException if unable to read from the model.
     * @throws WmiNoWriteAccessException if unable to write to the model.
     */
    public void endAction(WmiImportParser parser, Object owner) throws WmiNoReadAccessException, WmiNoWriteAccessException;
}
