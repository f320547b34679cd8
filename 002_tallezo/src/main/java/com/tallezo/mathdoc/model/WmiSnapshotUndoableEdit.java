package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * Composite undoable edit that keeps a snapshot edit for each of a set of models. Undo and redo
 * swap the current state of the models with the snapshot.
 * 
 */
public abstract class WmiSnapshotUndoableEdit extends WmiCompositeUndoableEdit
{

    private WmiModel[] originals;
    private WmiUndoableEdit[] snapshotEdits;


    protected WmiSnapshotUndoableEdit( String name, WmiModel snapshot ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        this( name, new WmiModel[] { snapshot } );
    }


    protected WmiSnapshotUndoableEdit( String name, WmiModel[] snapshot ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super( name );
        this.originals = new WmiModel[snapshot.length];
        this.snapshotEdits = new WmiUndoableEdit[snapshot.length];

        for( int i = 0; i < originals.length; i++ )
        {
            originals[i] = snapshot[i];
            // This runs inside the constructor, so createUndoableEdit must not rely on fields set
            // by a subclass constructor.
            snapshotEdits[i] = createUndoableEdit( originals[i] );
        }
    }


    protected abstract WmiUndoableEdit createUndoableEdit( WmiModel original ) throws WmiNoReadAccessException;


    /**
     * Restores the current state to that of the snapshot edit
     * @throws WmiNoUpdateAccessException 
     */
    public void redo() throws WmiNoUpdateAccessException
    {
        this.swapCurrentWithSnapshot();
    }


    /**
     * Restores the current state to that of the snapshot edit
     * @throws WmiNoUpdateAccessException 
     */
    public void undo() throws WmiNoUpdateAccessException
    {
        this.swapCurrentWithSnapshot();
    }


    /**
     * Undo and redo are the same swap. Each call captures the current state before restoring the
     * old one, so the next call reverses it.
     */
    private void swapCurrentWithSnapshot() throws WmiNoUpdateAccessException
    {
        for( int j = 0; j < originals.length; j++ )
        {
            WmiUndoableEdit previous = snapshotEdits[j];
            if( originals[j] instanceof WmiAbstractModel )
            {
                try
                {
                    // The new snapshot must be taken before the previous edit is undone, or it
                    // would capture the restored state. If the capture fails, or the model is not
                    // a WmiAbstractModel, the old edit is kept and undone again on the next swap.
                    snapshotEdits[j] = createUndoableEdit( originals[j] );
                }
                catch( WmiNoReadAccessException nrae )
                {
                    WmiErrorLog.log( nrae );
                }
            }

            // Undo the previous edit
            if( previous != null )
            {
                previous.undo();
            }
        }
    }


    /**
     * Edits are not collected; the snapshots cover the whole set of models.
     * @param edit the edit, which is ignored
     */
    protected void addEdit( WmiUndoableEdit edit )
    {

        // Do nothing
    }

}
