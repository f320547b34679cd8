package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Transfer models hold a copy of the children, attributes and tag of other models.  Their main task is to act as
 * place holders in the model tree.
 *
 */
public class WmiTransferModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {

	
	private HashMap fonts = new HashMap();
	private WmiModelTag tag = null;
	private WmiMathSemantics semantics = null;
	
	/**
	 * Creates a new WmiTransferModel
	 * 
	 * @param document The parent document for this model
	 */
	public WmiTransferModel(WmiMathDocumentModel document) {
		super(document);
	}


	/**
	 * Creates a new WmiTransferModel that takes over the attributes and tag of the specified
	 * composite model.
	 * 
	 * @param composite The composite model to copy.
	 * @throws WmiNoReadAccessException 
	 */
	public WmiTransferModel(WmiCompositeModel composite) throws WmiNoReadAccessException {
		// Shares the attribute set and tag of the source composite. No children are copied here;
		// the range constructor below fills them.
		super(composite.getDocument());
		this.attributes = composite.getAttributesForRead();
		this.tag = composite.getTag();
	}
	
	/**
	 * Copies the children from startIndex to endIndex, both inclusive, and -1 at either end means
	 * first or last. For example, start 1 and end 3 copy three children. If end is before start,
	 * the model has no children.
	 */
	public WmiTransferModel(WmiCompositeModel composite, int startIndex, int endIndex) throws WmiNoReadAccessException {
		this(composite);
		
		// Replace any indexes of -1 by their logical equivalent (first || last)
		if (startIndex == -1) {
			startIndex = 0;
		}
		if (endIndex == -1) {
			endIndex = composite.getChildCount() - 1;
		}
		
		// With startIndex 0 and endIndex -1 on an empty composite, end becomes -1 and numChildren
		// is 0, so this takes the empty-array branch.
		int numChildren = endIndex - startIndex + 1;
		if (numChildren > 0) {
			this.children = new WmiModel[numChildren];
			for (int i = 0; i < numChildren; ++i) {
				this.children[i] = composite.getChild(startIndex + i);
			}
			this.length = numChildren;
		} else {
			this.children = new WmiModel[0];
			this.length = 0;
		}
		
		// Runs after the children are copied so that fixed-arity math tags get exactly the child
		// count their layout expects.
		validateArrayForMath();
	}
	
	/**
	 * Superscript, subscript, fraction, over, under and nth root take 2 children. Under-over and
	 * sub-sup take 3, and square root takes 1. Every other tag keeps whatever count it was given.
	 */
	private void validateArrayForMath() {
		if (this.tag == WmiModelTag.MATH_SUPERSCRIPT
			||this.tag == WmiModelTag.MATH_SUBSCRIPT
			|| this.tag == WmiModelTag.MATH_FRAC
			|| this.tag == WmiModelTag.MATH_OVER
			|| this.tag == WmiModelTag.MATH_UNDER
			|| this.tag == WmiModelTag.MATH_NROOT) {
			correctChildCount(2);
		} else if (this.tag == WmiModelTag.MATH_UNDER_OVER
				|| this.tag == WmiModelTag.MATH_SUB_SUP) {
			correctChildCount(3);
		} else if (this.tag == WmiModelTag.MATH_SQUARE_ROOT) {
			correctChildCount(1);
		}
	}
	
	/**
	 * Pads with "?" identifier tokens or drops trailing children until there are exactly
	 * expectedAmt. For example, a sub-sup with one child gets "?" tokens at indexes 1 and 2. Extra
	 * children are dropped from the end, so the first ones are kept.
	 */
	private void correctChildCount(int expectedAmt) {
		int currentAmt = this.children.length;
		WmiModel[] replacementChildren = new WmiModel[expectedAmt];
		boolean fillNeeded = false;
		
		if (currentAmt < expectedAmt) {
			// fill in the missing children with ? chars
			fillNeeded = true;
			int needed = expectedAmt - currentAmt;
			System.arraycopy(this.children, 0, replacementChildren,
					0, currentAmt);
			// The cast needs the copied attributes to be a WmiFontAttributeSet whenever padding
			// happens.
			WmiMathContext mc = new WmiMathContext((WmiFontAttributeSet)this.attributes);
			for (int i = currentAmt; i < expectedAmt; i++) {
				replacementChildren[i] = 
					WmiMathFactory.createMathIdentifierToken(
							getDocument(),
							"?",
							mc);
			}
		} else if (currentAmt > expectedAmt) {
			// just throw out the extra children
			fillNeeded = true;
			System.arraycopy(this.children, 0, replacementChildren, 
					0, expectedAmt);
		}
		
		// When the count already matches, the existing array is kept as is.
		if (fillNeeded) {
			this.length = expectedAmt;
			this.children = replacementChildren;
		}
	}

	/**
	 * Wraps a single model, taking its attributes and tag from that child rather than from a
	 * parent.
	 */
	public WmiTransferModel(WmiModel child) throws WmiNoReadAccessException {
		super(child.getDocument());
		this.children = new WmiModel[] {child};
		this.length = 1;
		this.attributes = child.getAttributesForRead();
		this.tag = child.getTag();
	}

	public WmiAttributeSet getTransferAttributes() throws WmiNoReadAccessException {
		return this.attributes;
	}
	
	/**
	 * Removes the child at index and shifts later children left by one. An index at or past length
	 * changes nothing.
	 */
	public void trim(int index) {
		if (index == this.length-1) {
			this.children[this.length-1] = null;
			this.length--;
		}
		else if (this.length-index-1 > 0) {
		    System.arraycopy(this.children, index+1, this.children, index, this.length-index-1);
		    this.length--;
		}
	}
	
    /**
     * 
     * @param pos
     * @return a transfer model rooted in the model at the given position
     * @throws WmiNoReadAccessException 
     */
	public WmiTransferModel convertToTransferModel(int pos) throws WmiNoReadAccessException {
		// Replaces the child at pos in place with a transfer model that copies all of its
		// children. It writes straight into this.children rather than going through the pending
		// model used by replaceChildren. A non-composite child is left in place and null is
		// returned.
		WmiTransferModel tmodel = null;
		WmiModel child = getChild(pos);
		if (child instanceof WmiCompositeModel) {
			this.children[pos] = tmodel = new WmiTransferModel((WmiCompositeModel)child, 0, ((WmiCompositeModel)child).getChildCount()-1);
		}
		return tmodel;
	}
	
	/**
	 * Returns the live map, so callers see later addFont calls. Adding the same fontGroup again
	 * replaces the earlier entry.
	 */
	public HashMap getFonts() {
		return fonts;
	}
	
	public void addFont(String fontGroup, WmiFontAttributeSet fontAttrs) {
		fonts.put(fontGroup, fontAttrs);
	}

	/**
	 * Does nothing on an empty model; the same holds for replaceLastChild.
	 */
	public void replaceFirstChild(WmiModel newNode) {
		if (this.length > 0) children[0] = newNode;
	}
	
	public void replaceLastChild(WmiModel newNode) {
		if (this.length > 0) children[this.length - 1] = newNode;
	}
	
	/**
     * Replaces the children of the pending model from index start to start + count, exclusive,
     * with the given models.  Depending on the number of models, the length of the pending model
     * will either increase or decrease to accommodate them.
     * 
     * @param models The new children for this model.
     * @param start The position in the list of children at which to begin replacement.
     * @param count The number of children to replace.
     */
	public void replaceChildren(WmiModel[] models, int start, int count) 
    throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
	    // Needs the write lock, and the change goes to the pending model, not to this one. For
	    // example, with length 5, start 1, count 2 and 3 models, newLength is 6 and increment is
	    // 1. Old children 1..4 shift to 2..5, then the models fill slots 1..3.
	    verifyWriteLock();
	    createPendingModel();
	    if (this.pending instanceof WmiAbstractArrayCompositeModel) {
            // Make the change directly on the pending model
            WmiAbstractArrayCompositeModel array = (WmiAbstractArrayCompositeModel)this.pending;
            // The checks run in order: start, then count, then start + count. That order decides
            // which value the thrown exception reports.
            if (start >= 0 && start <= array.length) {
                if (count >= 0) {
                    if (start + count <= array.length) {
                        int newLength = array.length - count;
                        int increment = -count;
                        if (models != null) {
                            newLength += models.length;
                            increment += models.length;
                        }
                        
                        if (newLength >= 0) {
                            // Capacity is grown before shifting so that a positive increment has
                            // room to move the tail right.
                            array.ensureCapacity(newLength, this);
                            
                            // now shift
                            if (increment > 0) {
                            	System.arraycopy(array.children, start, array.children, start + increment, array.length - start);
                            } else if (increment < 0) {
                            	// For example, with length 5, start 1, count 3 and one model,
                            	// increment is -2. Old children 3 and 4 move to 1 and 2, slots 3
                            	// and 4 are nulled, and the model then takes slot 1.
                            	System.arraycopy(array.children, start - increment, array.children, start, array.length - start + increment);
                            	
                                // clear the end
                                Arrays.fill(array.children, array.length + increment, array.length, (Object) null);
                            }
                            
                            if (models != null) {
                            	// add the new models
                            	System.arraycopy(models, 0, array.children, start, models.length);
                            }
                            
                            // update the length
                            array.length = newLength;
                        }
                        else {
                            throw new WmiModelIndexOutOfBoundsException(this, newLength);
                        }
                    }
                    else {
                        throw new WmiModelIndexOutOfBoundsException(this, 
                            start + count);
                    }
                }
                else {
                    throw new WmiModelIndexOutOfBoundsException(this, count);
                }
            }
            else {
                throw new WmiModelIndexOutOfBoundsException(this, start);
            }
        }
        else {
            // Only array-backed pending models can be edited here. Any other kind is reported as
            // missing write access.
            throw new WmiNoWriteAccessException(this);
        }
    }
	
	public WmiModel getFirstChild() {
		return (this.length > 0 ? this.children[0] : null);
	}
	
	public WmiModel getLastChild() {
		return (this.length > 0 ? this.children[this.length - 1] : null);
	}


	/**
	 * This is the logical length, which can be smaller than children.length after trim or
	 * replaceChildren.
	 */
	public int getChildCount() {
		return this.length;
	}


	/**
	 * Updating from a string is not supported here. The call is logged and otherwise ignored.
	 */
	public void update(String change) {
		WmiErrorLog.log(new Exception("IncompatibleOperation"));
	}


	public WmiModelTag getTag() {
		return this.tag;
	}


	public boolean isVisible() throws WmiNoReadAccessException {
		return true;
	}


	public WmiMathSemantics getSemantics() {
		return this.semantics;
	}
	
    /**
     * sets the semantics that will be used when converting the model to DAG format.
     * @param semantics the semantics to use
     */
	public void setSemantics(WmiMathSemantics semantics) {
		this.semantics = semantics;
	}


	public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
		return false;
	}


	/**
	 * Without semantics there is nothing to convert with, so null is returned.
	 */
	public Dag toDag() throws WmiNoReadAccessException {
		if (this.semantics != null) {
			return this.semantics.toDag(this);
		}
		return null;
	}
	
}
