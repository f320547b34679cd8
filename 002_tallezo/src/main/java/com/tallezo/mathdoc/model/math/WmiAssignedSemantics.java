package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiAssignedSemantics implements WmiMathSemantics {

	private Dag semanticDag;
	private boolean hasTypesetDisplay = true;
	private boolean stale = false;
	
	/**
	 * The Dag given here is returned unchanged by toDag until markStale is called.
	 */
	public WmiAssignedSemantics(Dag dag){
		this.semanticDag = dag;
	}
	
	public WmiAssignedSemantics(Dag dag, int lbindex){
		this.semanticDag = dag;
	}

    public WmiAssignedSemantics(Dag dag, int lbindex, boolean hasTypesetting){
        this.semanticDag = dag;
        this.hasTypesetDisplay  = hasTypesetting;
    }

	/**
	 * Once stale, the Dag is rebuilt from the current model through WmiImpliedSemantics on every
	 * call. Nothing here clears the stale flag.
	 */
	public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag result = null;
        if (this.isStale()){
            WmiMathSemantics semantics = new WmiImpliedSemantics();
            result = semantics.toDag(model);
        } else {
            result = semanticDag;
        }
        return result;
	}

	public boolean useTypesetDisplay(){
		return this.hasTypesetDisplay;
	}
	
	/**
     * Marks these semantics as stale. When they are marked as stale implicit
     * semantics are generated when asked for the Dag.
     */
    public void markStale(){
        // Marking is one-way in this class.
        this.stale = true;
    }
    
    /**
     * Stale semantics do not return the assigned Dag; implicit semantics
     * are generated instead when asked for the Dag.
     */
    public boolean isStale(){
        return this.stale ;
    }
}
