package com.tallezo.mathdoc.model;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.plot.AttributeKeyEnum;
import com.tallezo.plot.PlotManager;
import com.tallezo.plot.controller.ISmartplotHandler;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.PlotDataNode;
import com.tallezo.plot.model.PlotNode;
import com.tallezo.plot.model.option.AxesRangeOption;
import com.tallezo.plot.model.option.DeletedOption;
import com.tallezo.plot.model.option.OrientationOption;
import com.tallezo.plot.model.option.PlotOption;
import com.tallezo.plot.util.PlotTransform;

import java.util.HashMap;

/**
 * Model of a plot, typically, but not necessarily, embedded in a WmiMathDocumentModel.
 *
 */
public class WmiPlotModel extends WmiAbstractModel {

    /**
     * Resources used for the undo names of plot edits
     */
    private static final String RESOURCES = "com.tallezo.plot.resources.PlotUndo";

    private WmiPlotContext modelProxy = null;
    
    protected boolean isCoalescing = false;
    private WmiPlotUndoableEdit lastEdit = null;
    
    private ISmartplotHandler smartplotHandler;
    

    /**
     * Resource package holding the undo names.
     */
    private static WmiResourcePackage resBundle;

    static{
        resBundle = WmiResourcePackage.getResourcePackage(RESOURCES);
    }
    
    private WmiPlotModel cloneSource = null;


    /**
     * Standard constructor
     *
     * @param document the parent MathML document.
     */
    public WmiPlotModel(WmiMathDocumentModel document){
        super(document);
    }

    /**
     * Each call builds a new type 29 Dag with no children, so callers never share one instance.
     */
    private static Dag createEmptyPlotDag(boolean is3D){
    	return Dag.createDag(MapleNumbers.EXPSEQ_CASE, new Dag[0], null, false);
    }
    
    public static Dag getEmptyPlot2DDag(){
    	return createEmptyPlotDag(false);
    }
    
    public static Dag getEmptyPlot3DDag(){
    	return createEmptyPlotDag(true);
    }

    /**
     * Export copy: it gets its own proxy, no smartplot formula or handler, and a link back to this
     * model.
     */
    public WmiPlotModel cloneForExport(){
        // Limit what we clone
        WmiPlotModel cloned = null;
        try {
            cloned = (WmiPlotModel)super.clone();
        } catch(CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }
        boolean wasThreadSafe = false;
        // The proxy is built under a read lock on the clone. The unlock runs only if that lock was
        // obtained.
        if (WmiModelLock.readLock(cloned, true)) {

            wasThreadSafe = true;
            try {

                // the clone carries no smartplot formula
                ((WmiPlotAttributeSet)cloned.attributes).formula = null;

                cloned.modelProxy = cloned.createModelProxy();

                // Cleared only after the proxy exists, so the clone never holds a handler of its
                // own.
                cloned.smartplotHandler = null; // no smartplot in exports

                cloned.cloneSource = this;    // store the original

            } catch(WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (wasThreadSafe) {
                    WmiModelLock.readUnlock(cloned);
                }
            }
        }
        return cloned;
    }

    public WmiPlotModel getCloneSource(){
        return cloneSource;
    }

    public boolean is2d(){
        boolean result = false;
        // Returns false when the read lock cannot be taken or the read fails.
        boolean wasThreadSafe = WmiModelLock.readLock(this, true);
        if (wasThreadSafe) {
            try {
                return WmiPlotAttributeSet.TYPE_2D.equals(((WmiPlotAttributeSet)getAttributesForRead()).getAttribute(WmiPlotAttributeSet.TYPE));
            } catch(WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (wasThreadSafe) {
                    WmiModelLock.readUnlock(this);
                }
            }
        }
        return result;
    }

    public void setCoalescing(boolean coalesce){
        isCoalescing = coalesce;
        // Turning coalescing off commits the edit that was held back while it was on.
        if (!isCoalescing && lastEdit != null) {
            commitEditImmediately(lastEdit);
            lastEdit = null;
        }
    }

    public boolean isCoalescing(){
        return isCoalescing;
    }

    public void update(String undoName) throws WmiNoUpdateAccessException {
        super.update(undoName);
        // A null undo name also flushes the pending coalesced edit.
        if (undoName == null && lastEdit != null) {
            commitEditImmediately(lastEdit);
            lastEdit = null;
        }
    }

    public void setModelProxy(WmiPlotModelProxy proxy){
        // A proxy of any other type is ignored, and the current proxy stays.
        if(proxy instanceof WmiPlotContext){
            this.modelProxy = (WmiPlotContext) proxy;
        }
    }

    public synchronized WmiPlotContext getModelProxy(){
    	// Built lazily. If the lock fails or creation throws, this returns null and the next call
    	// tries again.
    	if(modelProxy == null){
    		boolean wasThreadSafe = WmiModelLock.readLock(this, true);
    		if (wasThreadSafe) {
                try {
                    wasThreadSafe = true;
    				modelProxy = createModelProxy();
    			} catch (WmiNoReadAccessException e) {
    				WmiErrorLog.log(e);
                } catch (Exception e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (wasThreadSafe) {
                        WmiModelLock.readUnlock(this);
                    }
                }
    		}
    	}
    	return modelProxy;
    }

    protected synchronized WmiPlotContext createModelProxy() throws WmiNoReadAccessException{
        Dag plot = getDag(); // plot data
        WmiAttributeSet attributes = getAttributesForRead();
        // Any TYPE other than TYPE_3D gives dimension 2.
        int dim = WmiPlotAttributeSet.TYPE_3D.equals(attributes.getAttribute(WmiPlotAttributeSet.TYPE)) ? 3 : 2;
        WmiPlotContext proxy = null;
        // Without plot data there is no proxy, but the formula is still handed on below.
        if(plot != null){
        	Double xTrans = (Double) attributes.getAttribute(WmiPlotAttributeSet.XTRANS);
        	Double yTrans = (Double) attributes.getAttribute(WmiPlotAttributeSet.YTRANS);
        	Double scale = (Double) attributes.getAttribute(WmiPlotAttributeSet.SCALE);
	    	PlotTransform transform = new PlotTransform();
            transform.setScale(scale);
            // Translations are narrowed from double to float for the transform.
            transform.setTranslation(xTrans.floatValue(), yTrans.floatValue());
	        proxy = new WmiPlotContext(this, plot, dim, transform);
        }
        Object formula = null;
        // Reaches the Smartplot handler only if one is set. The handler runs on a separate thread.
        addExpression(attributes.getAttribute(WmiPlotAttributeSet.FORMULA));
        return proxy;
    }

    /**
     * This method presumes that you already have a read lock.
     *
     * @param expression an expression to plot.  This may be a Dag, String, or null.
     */
    private void addExpression(Object expression) {
        if (expression != null) {
            if (expression instanceof Dag) {
                addExpression((Dag)expression);
            } else if (expression instanceof String) {
                addExpression((String)expression);
            } else {
                WmiErrorLog.log(new Exception("Unexpected plot formula type: " + expression));
            }
        }
    }

    /**
     * Adds an expression to a plot.  This may happen as late as the creation of an empty
     * plot container (e.g., on the plot drop event), or later (e.g., file load).
     *
     * @param formula
     */
    public void addExpression(Dag formula){
    	// Without a handler the formula is dropped, not kept for a handler set later.
    	if(formula != null && smartplotHandler != null){
    		// The formula is handed to the Smartplot handler on a separate thread.
    		FormulaSetter setter = new FormulaSetter(formula);
            // Each call starts a new thread, so formulas from separate calls may arrive in either
            // order.
            new Thread(setter, "plot expression setter").start();
    	}
    }

    /**
     * Adds an expression to a plot.  This may happen as late as the creation of an empty
     * plot container (e.g., on the plot drop event), or later (e.g., file load).
     * 
     * @param formula
     */
    public void addExpression(String formula) {
        if (formula != null && smartplotHandler != null) {
            // The formula is handed to the Smartplot handler on a separate thread.
            FormulaSetter setter = new FormulaSetter(formula);
            new Thread(setter, "plot expression setter").start();
        }
    }

    /**
     * Get the plot DAG that is the data store.
     *
     * @return This Dag uses the documented format for plot models.
     */
    public Dag getDag() throws WmiNoReadAccessException{
    	Dag dag = null;
    	// Null when there are no attributes or PLOT does not hold a Dag.
    	WmiAttributeSet attr = getAttributes();
    	if(attr !=  null){
    		Object data = attr.getAttribute(WmiPlotAttributeSet.PLOT);
    		if(data instanceof Dag){
    			dag = (Dag) data;
    		}
    	}
    	return dag;
    }
    
    public Dag getSmartplotFormula() throws WmiNoReadAccessException{
    	Dag dag = null;
    	WmiAttributeSet attr = getAttributes();
    	if(attr !=  null){
    		Object data = attr.getAttribute(WmiPlotAttributeSet.FORMULA);
    		if(data instanceof Dag){
    			dag = (Dag) data;
    		}
    	}
    	return dag;
    }

    /**
     * Applies a plot option through the model proxy.
     *
     * @param option the option to apply
     */
    public void applyPlotOption(PlotOption option) throws WmiNoWriteAccessException {
        // The proxy field is read directly, so it must already exist through getModelProxy or
        // setModelProxy.
        modelProxy.applyPlotOption( option );
    }

    public void apply3DPlotRotation(float h, float v) throws WmiNoWriteAccessException {
        // OrientationOption takes the vertical angle first.
        applyPlotOption(new OrientationOption(v, h));
    }

    /**
     * Package access to the internal data value of the PlotManager
     *
     * @return the internal Dag currently in the PlotManager, or null if there isn't one
     */
    protected Dag getInternalPlotDag() {
        return ( modelProxy != null ? modelProxy.getPlotDag() : null );
    }

    public ISmartplotHandler getSmartplotHandler(){
    	return smartplotHandler;
    }
    
    public void setSmartplotHandler(ISmartplotHandler handler){
    	this.smartplotHandler = handler;
    }
    

    /**
     * Response to a request for an edit.  Normally the edit is committed immediately, unless
     * we're supposed to be coalescing at the moment.  If so, the edit is saved off.
     *
     * @param option the value of the new edit
     */
    protected void editUpdate(PlotOption option) {
        // A null or non-undoable option produces no edit and commits nothing.
        if (option != null && option.isUndoable()) {
            WmiPlotUndoableEdit newEdit = createEdit(option);
            try {
                // All changes to lastEdit happen under the document write lock.
                WmiModelLock.writeLock(getDocument(), true);
    
                if ( isCoalescing )
                {
                    /*
                     * Since we're coalescing, we'll not count this as an edit to commit just yet.
                     * However, if we're currently coalescing a different edit (e.g., this one is
                     * a discrete change, such as the selection of a new plot component) then we
                     * want to commit what we've got so far as an edit right now.
                     */
                    if(lastEdit != null && canCoalesce(lastEdit, option)){
                        // We can lazily absorb the new edit
                        lastEdit.newValue = option;
                    }else{
                        // A null newEdit, which happens when the node has no prior value, still
                        // ends the run and leaves lastEdit null.
                        if(lastEdit != null){
                            // anything not in the above case causes the committing of any
                            // outstanding editting
                            commitEditImmediately(lastEdit);
                        }
                        // Set the lastEdit value to the latest edit
                        lastEdit = newEdit;
                    }
                }
                else{
                    // not coalescing, but just to be safe, try to make sure that coalescing is over
                    if(lastEdit != null){
                        commitEditImmediately(lastEdit);
                        lastEdit = null;
                    }
                    // commitEditImmediately ignores null, so an option with no prior value on its
                    // node gets no undo entry.
                    commitEditImmediately(newEdit);
                }
            } finally {
                WmiModelLock.writeUnlock(getDocument());
            }
        }
    }

    private WmiPlotUndoableEdit createEdit(PlotOption newValue) {
        WmiPlotUndoableEdit newEdit = null;
        AttributeKeyEnum key = newValue.getKey();
        //component specific undo
        PlotDataNode selectedNode = (PlotDataNode) newValue.getUpdateNode(modelProxy.getPlotRoot());
        PlotOption oldValue = selectedNode.findAttribute(key);
        // Only DELETED gets a made-up old value. Any other key with no stored value yields a null
        // edit.
        if (oldValue == null && AttributeKeyEnum.DELETED.equals(key)) {
            // No stored deletion state: use the opposite of the new state
            // as the old value of the attribute.
            oldValue = new DeletedOption(!((DeletedOption)newValue).get());
        }

        if(oldValue != null) {
            newEdit = new WmiPlotUndoableEdit(this, selectedNode, key);
            newEdit.oldValue = (PlotOption)oldValue.clone();
            newEdit.newValue = (PlotOption)newValue.clone();
        }
        return newEdit;
    }

    private boolean canCoalesce(WmiPlotUndoableEdit lastEdit, PlotOption newValue) {
        boolean canCoalesce = false;
        if(lastEdit != null && newValue != null){
            // Edits coalesce only when the option allows it and its key matches the pending edit.
            // The target node is not compared.
            canCoalesce = newValue.canCoalesce() && lastEdit.key == newValue.getKey();
        }
        return canCoalesce;
    }

    private void commitEditImmediately(WmiPlotUndoableEdit edit){
        if(edit != null){
            WmiMathDocumentModel document = getDocument();
            boolean wasThreadSafe = WmiModelLock.writeLock(document, true);
            if(wasThreadSafe){
                try {
                    // PLOT is written from the proxy before the edit is recorded, so the document
                    // holds the state the edit leads to.
                    addAttribute(WmiPlotAttributeSet.PLOT, modelProxy.getPlotDag());
                    // put this edit on the undo manager
                    WmiUndoManager undoManager = document.getUndoManager();
                    // If an undo edit is already open, this edit joins it instead of opening and
                    // closing its own.
                    boolean ownsEdit = (edit != null && undoManager.getActiveEdit() == null);
                    if (ownsEdit) {
                        undoManager.beginEdit(edit.getUndoName());
                    }
                    undoManager.addEdit(edit);
                    if (ownsEdit) {
                        undoManager.endEdit();
                    }
                    document.setDocumentChanged();
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
        }
    }

    protected static class WmiPlotUndoableEdit implements WmiUndoableEdit {


        protected WmiPlotModel model;
        protected PlotOption oldValue;
        protected PlotOption newValue;
        protected PlotDataNode updateNode;
        protected AttributeKeyEnum key;
        protected String undoName;

        protected WmiPlotUndoableEdit(WmiPlotModel model, PlotDataNode updateNode, AttributeKeyEnum key){
            this.model = model;
            this.updateNode = updateNode;
            this.key = key;
            // The undo name is looked up in the PlotUndo resources by the key's string form.
            undoName = resBundle.getStringForKey(key.toString());
        }

        public void undo(){
            applyValue(oldValue);
        }

        public void redo(){
            applyValue(newValue);
        }

        protected void applyValue( PlotOption optionValue ) {
            // Axes ranges go through changeAxesRange with updateLimits false, so undo and redo
            // record no new edit.
            if ( optionValue instanceof AxesRangeOption ) {
                model.getModelProxy().changeAxesRange( (AxesRangeOption)optionValue, false );
            } else {
                updateNode.setAttribute( key, optionValue);
                updateNode.setChanged();
                // A null value is set on the node, and observers then receive whatever
                // findAttribute returns for the key.
                if( optionValue == null ) {
                    optionValue = updateNode.findAttribute( key );
                }
                updateNode.notifyObservers( optionValue );
            }
            try {
                // Document listeners are told in both branches.
                model.getDocument().notifyModelListeners( model, WmiMathDocumentModel.UPDATE_NOTIFY );
            } catch ( WmiNoReadAccessException e ) {
                WmiErrorLog.log( e );
            }
        }

        public void setPreUpdateValue( PlotOption preVal ) {
            oldValue = preVal;
        }

        public void setPostUpdateValue(PlotOption postVal) {
            newValue = postVal;
        }

        public String getUndoName() {
            return undoName;
        }
    }

    /**
     * A bridge object to be able to interact with the <code>PlotManager</code> object that does the actual
     * plotting
     *
     */
    public static class WmiPlotContext extends PlotManager implements WmiPlotModelProxy {

        private WmiPlotModel model;

        public WmiPlotContext(WmiPlotModel model, Dag dag, int dim){
            super(dag, dim, null, false);
            this.model = model;
        }

        public WmiPlotContext(WmiPlotModel model, Dag dag, int dim, PlotTransform transform){
        	this(model, dag, dim);
            // The superclass constructor gets no transform. It is set here afterwards.
            this.plotTransform = transform;
        }

        public void apply3DPlotRotation(float h, float v){
        	changePlotOption(new OrientationOption(v, h));
        }

        public void applyPlotOption(PlotOption option) {
            changePlotOption( option, false );
        }

        public Dag getPlotDag(){
            return toDag();
        }

        PlotNode getPlotRoot() {
            return getPlotDataModel();
        }
        
        protected boolean changePlotOption(PlotOption option, boolean updateLimits) {
            if(model != null){
                // The edit is created before super applies the option, so createEdit still reads
                // the old value from the node.
                model.editUpdate(option);
            }
            // The equation is removed while the component to delete is still the selected node.
            if(option instanceof DeletedOption && ((DeletedOption)option).get()){
                PlotComponentNode comp = (PlotComponentNode)getPlotDataModel().getSelectedNode();
                if(model.smartplotHandler != null){
                    model.smartplotHandler.removeEquation(comp.getEquation());
                }
            }            
            boolean result = super.changePlotOption(option, updateLimits);
            // Written through to the document only when not coalescing and the superclass reports
            // a change.
            boolean isUndoableChange = model != null && !model.isCoalescing && result && option != null && option.isUndoable();
            // Null while coalescing or with no pending edit.
            String undoName = (model != null && !model.isCoalescing && model.lastEdit != null) ? model.lastEdit.getUndoName() : null;
            if(isUndoableChange){
                // write through to the document
                WmiMathDocumentModel document = model.getDocument();
                if (document != null) {
                    boolean wasThreadSafe = WmiModelLock.writeLock(document, true);
                    if(wasThreadSafe){
                        try {
                            Dag dag = getPlotDag();
                            model.addAttribute(WmiPlotAttributeSet.PLOT, dag);
                            try {
                                document.update(undoName);
                            } catch (WmiNoUpdateAccessException e) {
                                WmiErrorLog.log(e);
                            }
                        } catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.writeUnlock(document);
                        }
                    }
                }
            }
            return result;
        }

        public HashMap changeAxesRange(AxesRangeOption option, boolean updateLimits) {
            // Only a true value records an edit. applyValue always passes false.
            if( updateLimits ) {
                model.editUpdate( option );
            }
            return super.changeAxesRange( option );
        }

        public void setPlotTransform(PlotTransform transform){
            super.setPlotTransform(transform);
            if(model != null){
                WmiMathDocumentModel document = model.getDocument();
                if (document != null) {
                    boolean wasThreadSafe = WmiModelLock.writeLock(document, true);
                    // If the write lock is taken but canLock fails, the lock is released without
                    // writing anything.
                    if(wasThreadSafe && WmiModelLock.canLock(document, WmiModelLock.UPDATE_LOCK)){
                        try {
                            Double xTrans = new Double(transform.getTranslation().getValue(0));
                            Double yTrans = new Double(transform.getTranslation().getValue(1));
                            Double scale = new Double(transform.getScale());
                            model.addAttribute(WmiPlotAttributeSet.XTRANS, xTrans);
                            model.addAttribute(WmiPlotAttributeSet.YTRANS, yTrans);
                            model.addAttribute(WmiPlotAttributeSet.SCALE, scale);
                            try {
                                // Transform changes are stored without an undo name.
                                document.update(null);
                            } catch (WmiNoUpdateAccessException e) {
                                WmiErrorLog.log(e);
                            }
                        } catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.writeUnlock(document);
                        }
                    } else if (wasThreadSafe) {
                        WmiModelLock.writeUnlock(document);
                    }
                }
            }
        }

        public synchronized PlotComponentNode addPlotComponent( Dag plotData, int selectedRow, String pathToModel){
            PlotComponentNode newModel = null;
            WmiMathDocumentModel document = model.getDocument();
            boolean wasWriteLocked = WmiModelLock.writeLock(document, true);
            if (wasWriteLocked) {
                try {
                    // The component is added and PLOT is rewritten under the same write lock, so
                    // the document matches the proxy.
                    newModel = super.addPlotComponent(plotData, selectedRow, pathToModel);
                    model.addAttribute(WmiPlotAttributeSet.PLOT, getPlotDag());
                    document.update(null);
                } catch(WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch(WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
            return newModel;
        }

        public void clearSelection(boolean shouldFire) {
            // The selection is left alone while edits are being coalesced.
            if ( model != null && !model.isCoalescing() ) {
                super.clearSelection( shouldFire );
            }
        }


    }

    /**
     * Hands a formula to the Smartplot handler.
     */
    protected class FormulaSetter implements Runnable{

    	private Dag formulaDag = null;
        private String formulaString = null;
    	
    	protected FormulaSetter(Dag formula){
    		this.formulaDag = formula;
    	}

        protected FormulaSetter(String formula) {
            this.formulaString = formula;
        }
    	
    	public void run() {
    		// The handler is checked when the thread runs, so a handler cleared after the thread
    		// starts makes this do nothing.
    		if(smartplotHandler != null){
    			if(formulaDag != null){
    			    smartplotHandler.insertFormula(formulaDag);
                } else if (formulaString != null) {
                    smartplotHandler.insertFormula(formulaString);
                }
    		}
    	}
    }
    
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean isVisible = true;
    
        WmiMathDocumentModel document = getDocument();
        if (document != null) {
            isVisible = !document.isHidden(this);
        }
    
        return isVisible;
    }
    
    public void release() throws WmiNoWriteAccessException{
        // The proxy is dropped before release. A later getModelProxy builds a new one.
        modelProxy = null;
        super.release();
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiPlotAttributeSet();
    }

    public WmiModelTag getTag() {
        return WmiModelTag.PLOT;
    }

}
