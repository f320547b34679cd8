package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.view.math.WmiFencedView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.mathdoc.view.math.WmiMathSpaceView;
import com.tallezo.mathdoc.view.math.WmiMathTextView;
import com.tallezo.mathdoc.view.math.renderers.WmiIntegralRenderer;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Handles layout and pagination of inlines. Inlines, by nature, may be
 * either empty or contain children.
 */
public class WmiInlineView extends WmiArrayCompositeView implements WmiPositionedView, WmiAdjustableTextBounds {

	/**
	 * Keys for directional padding
	 */
	public final static int LEFT_INDENT = 0;
	public final static int RIGHT_INDENT = 1;
	public final static int TOP_INDENT = 2;
	public final static int BOTTOM_INDENT = 3;
	
	/**
	 * Length of insets, one slot per direction key 0 to 3.
	 */
	private final static int PAD_DIRECTIONS = 4;
	private int[] insets = null;
	private boolean useMathRules = false;
	private boolean resizeStretchyOps = false;
	
	/**
	 * Children of inline views supporting pagination (those that override the splitView() method)
	 * may need to shift their horizontal layout left so no used space remains on the left, after
	 * splitting the view. 
	 */
	private int childShift = 0;
	
	/**
	 * An additional vertical adjustment that we can make to the starting point of all subviews.
	 */
	private int baselineAdjust = 0;
	
	/**
	 * Indicates whether this inline contains any math spaces that are candidate explicit break points.
	 */
	private boolean containsBreakHints = false;
	
	private boolean elideOnBreak = false;
	
	public WmiInlineView(WmiModel model, WmiMathDocumentView docView) {
		super(model, docView);
	}

	/**
	 * Forward the call to draw to all of our children.
	 * 
	 * @see com.tallezo.mathdoc.view.WmiPositionedView#draw(java.awt.Graphics, com.tallezo.mathdoc.view.WmiRenderPath, java.awt.Rectangle)
	 */
	public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        // Subtracting childShift draws a split fragment from its own left edge without touching
        // child offsets.
        path.push(x - this.childShift, y);
        int size = getChildCount();
        for (int i = 0; i < size; i++) {        	
        	WmiPositionedView child = (WmiPositionedView)getChild(i);
            if (child != null) {
        		child.draw(g, path, bounds);
            }        	
            // Advanced even for a null child so the render path stays in step with the child
            // index.
            path.next();
        }
        path.pop();
    }
	
	public void layoutView() throws WmiNoReadAccessException {
		if (useMathRules) {
			layoutViewForMath();
		} else {
			layoutViewForText();
		}
	}
	
	public void setBaselineAdjustment(int adjust) {
		this.baselineAdjust = adjust;
	}
	
	/**
	 * Perform a simple layout of this inline, assumes that the children are extremely lightweight,
	 * as with splits
	 * @param rightFragment
	 */
	public void updateLayout(boolean rightFragment) {
		int size = getChildCount();
        this.childShift = 0;
        WmiPositionedView startView = null;
        WmiPositionedView endView = null;
        if (size > 0) {
        	startView = (WmiPositionedView)getChild(0);
        	endView = (WmiPositionedView)getChild(size - 1);
        	// The shift is how far the first child sits beyond the left padding. Example: first
        	// child at 120, left padding 5, last child at 200 with width 30 gives childShift 115
        	// and width 200 + 30 - 115 = 115. Child offsets are not rewritten; draw and the break
        	// searches subtract childShift instead.
        	this.childShift = startView.getHorizontalOffset() - getPadding(LEFT_INDENT);
        	width = endView.getHorizontalOffset() + endView.getWidth() - this.childShift;
        } else {
        	width = 0;
        }
        if (startView != null) {
        	// Same edge links as addNavigationLinks, but taken from the first and last child
        	// whether or not they are navigable.
        	startView.setNextView(null, DIRECTION_LEFT);
        	setNextView(startView, LOCATION_START);
        }
        if (endView != null) {        
        	endView.setNextView(null, DIRECTION_RIGHT);
        	this.setNextView(endView, LOCATION_END);
        }
        markValid(LAYOUT_VALIDITY);   
	}
	
	public void removeChildShift() {
		// The amount from getChildShiftAdjustment is excluded. The rest is folded into every
		// child's horizontal offset and then cleared, so draw gives the same positions before and
		// after.
		this.childShift -= getChildShiftAdjustment();
		if (this.childShift != 0) {
	        int size = getChildCount();
	        for (int i = 0; i < size; i++) {        	
	        	WmiPositionedView child = (WmiPositionedView)getChild(i);
	        	child.setHorizontalOffset(child.getHorizontalOffset() - this.childShift);
	        }
	        this.childShift = 0;
		}
	}
	
	protected int getChildShiftAdjustment() {
		return 0;
	}
	
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.view.WmiView#splitView(int, int)
     */
    public WmiView splitView(int offset, int consume) {
        // Both halves recompute childShift, width and their edge links from the children each now
        // holds.
        WmiInlineView fragment = (WmiInlineView)super.splitView(offset, consume);
        this.updateLayout(true);
        fragment.updateLayout(false);
        return fragment;
    }

	
	
	/**
	 * For linear views (i.e. nothing but basic inlines), the next view of each
	 * navigable child is the next navigable child.
	 */
	public void addNavigationLinks() {
		int size = getChildCount();
        // Each navigable child is linked both ways to the next navigable child, skipping null and
        // non-navigable ones. If none follows, its forward link is null.
        for (int i = 0; i < size - 1; i++) {
            WmiPositionedView base = (WmiPositionedView)getChild(i);
            if (base.isNavagableView()) {
	            WmiPositionedView next = null;
	            int j = i + 1;
	            next = (WmiPositionedView)getChild(j);
	            while (next == null || !next.isNavagableView()) {
	                j++;
	                if (j < size) {
	                    next = (WmiPositionedView)getChild(j);
	                } else {
	                    next = null;
	                    break;
	                }
	            }
	            base.setNextView(next, DIRECTION_RIGHT);  
	            if (next != null) {
	            	next.setNextView(base, DIRECTION_LEFT);  
	            }
            }
        }
        // The first and last child never link outside this inline; the inline itself holds the
        // outward links set below.
        if (size > 0) {
        	((WmiPositionedView)getChild(0)).setNextView(null, DIRECTION_LEFT);
        	((WmiPositionedView)getChild(size - 1)).setNextView(null, DIRECTION_RIGHT);
        }
        boolean startFound = false;
        WmiPositionedView startView = null;
        WmiPositionedView endView = null;
        // If no child is navigable, startView and endView stay null and this view's own edge links
        // are left as they were.
        for (int i = 0; i < size; i++) {
        	WmiPositionedView view = (WmiPositionedView)getChild(i);
        	if (view.isNavagableView()) {
	        	if (!startFound) {
	        		startView = view;
	        		startFound = true;
	        	}
        		endView = view;
        	}
        }
        if (startView != null) {
        	startView.setNextView(null, DIRECTION_LEFT);
        	setNextView(startView, LOCATION_START);
        }
        if (endView != null) {        
        	endView.setNextView(null, DIRECTION_RIGHT);
        	this.setNextView(endView, LOCATION_END);
        }
	}
	
	/**
	 * @see com.tallezo.mathdoc.view.WmiView#setPositionMarker(int)
	 */
	public void setPositionMarker(int edge) {
		try {
			// Edge 0 targets the first child; any other value targets the end of the last child. A
			// read-access failure is only logged.
			if (edge == 0) {
				WmiView firstChild = getChild(0);
				if (firstChild != null && firstChild instanceof WmiTraversableView) {
					((WmiTraversableView)firstChild).setPositionMarker(0);
				} else {
					WmiTextView view = (WmiTextView)WmiViewUtil.findFirstDescendantOfClass(this, WmiTextView.class);
					if (view != null) {				
						view.setPositionMarker(0);
					}
				}
			} else {
				WmiView lastChild = getChild(getChildCount() - 1);
				if (lastChild != null && lastChild instanceof WmiTraversableView) {
					((WmiTraversableView)lastChild).setPositionMarker(-1);
				} else {
					WmiTextView view = (WmiTextView)WmiViewUtil.findLastDescendantOfClass(this, WmiTextView.class);
					if (view != null) {
						int length = view.getLength();
						view.setPositionMarker(length);
					}
				}
			}
		} catch (WmiNoReadAccessException nrae) {
		    WmiErrorLog.log(nrae);
		}
	}	
	
	/**
	 * Set the padding for a particular size/directional combination
	 * 
	 * @param pad The padding value
	 * @param direction The direction, one of LEFT, RIGHT, TOP or BOTTOM
	 */
	public void setPadding(int pad, int direction) {
		// The array is created on the first call even when the direction is out of range;
		// out-of-range directions are ignored.
		if (insets == null) {
			insets = new int[PAD_DIRECTIONS];
		}
		if (direction >= 0 && direction < PAD_DIRECTIONS) {
			insets[direction] = pad;
		}
	}
	
	/**
	 * Get the padding size for a particular direction
	 * 
	 * @param direction The direction, one of LEFT, RIGHT, TOP or BOTTOM
	 * 
	 * @return The current padding size, or 0 if this is invalid or not already set.
	 */
	public int getPadding(int direction) {
		int padding = 0;
		
		if (insets != null && direction >= 0 && direction < PAD_DIRECTIONS) {
			padding = insets[direction];
		}
		
		return padding;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiPositionedView#getNearestChildView(java.awt.Point)
	 */
	public WmiPositionedView getNearestChildView(Point pt) {
		return getNearestChildView(pt, SEARCH_HORIZONTAL);
	}

    public WmiPositionedView getViewForNavigation(int location, Point pt) {
        WmiPositionedView view = getNextView(location);
        if (view == null) {
        	view = getNearestChildView(pt);
        }
        if (view == null || !view.isNavagableView()) {
        	// the pt was inside of us, but not on a navigable view.
        	// get the next view from the correct edge.
        	int direction = location * -1 - 1;
        	view = getNextView(direction);        	
        }
        return view;
    }
	
    /**
	 * Do a simple horizontal layout of our children
	 */
	public void layoutViewForText() throws WmiNoReadAccessException {
		if (!isLayoutValid()) {
			this.childShift = 0;
			this.width = getPadding(LEFT_INDENT);
			this.height = 0;
			this.baseline = 0;
			int descent = 0;
			int maxDescent = 0;
			addNavigationLinks();

			// Layout the children
	        int size = getChildCount();
	        for (int i = 0; i < size; i++) {
	            WmiPositionedView child = (WmiPositionedView)getChild(i);
	            if (child != null) {
	            	child.layoutView();
	            }
	        }
	        // Do the horizontal layout
	        boolean preKern = false;
	        // A text child followed by text with a smaller adjusted baseline, or by anything that
	        // is not text, gets true as the second flag. preKern passes that choice to the next
	        // text child as its first argument.
	        for (int i = 0; i < size; i++) {
	            WmiPositionedView child = (WmiPositionedView)getChild(i);
	            WmiPositionedView next = null;	
	            if (i < size - 1) {
	            	next = (WmiPositionedView)this.getChild(i + 1);
	            }
	            if (child != null) {      
	            	if (child instanceof WmiTextView) {
	            		WmiTextView textChild = (WmiTextView)child;
	            		if (next instanceof WmiTextView) {
	            			WmiTextView first = textChild;
	            			WmiTextView second = ((WmiTextView)next);
	            			if (first.getAdjustedBaseline() > second.getAdjustedBaseline()) {
	            				first.applyKerningAdjustment(preKern, true);
	            				preKern = true;
	            			} else {
	            				first.applyKerningAdjustment(preKern, false);
	            				preKern = false;
	            			}
	            		} else {
	        				textChild.applyKerningAdjustment(preKern, true);
	            			preKern = true;
	            		}
	            		
	            		// if this layout contains tabs, update its offset
	            		WmiTextLayout layout = textChild.getLayout();
	            		// Layouts with tabs receive the running position at which this child is
	            		// about to be placed.
	            		if (layout != null && layout.containsTabs()) {
	            			layout.setHorizontalOffset(this.width);
	            		}
	            	}
					int childWidth = child.getWidth();
	            	int childHeight = child.getHeight();
	            	int childBaseline = child.getBaseline();
	            	// In print view, a resizable container that asks to be constrained is measured
	            	// at its size times its ratio; the child itself keeps its own size. Example:
	            	// ratio 0.5 on a 200 by 80 child with baseline 60 gives 100, 40 and 30. The
	            	// int casts truncate.
	            	if (shouldConstrainChildPrintSize(child)) {
	            		float ratio = ((WmiResizableContainerView)child).getConstrainedSizeRatio();
	            		childWidth = (int)(childWidth * ratio);
	            		childHeight = (int)(childHeight * ratio);
	            		childBaseline = (int)(childBaseline * ratio);
	            	}
	            	// The baseline is the largest child ascent and the height adds the largest
	            	// descent, so children of mixed heights share one baseline.
	            	descent = childHeight - childBaseline;
	                if (childBaseline > this.baseline) {
	                	this.baseline = childBaseline;
	                }
	                if (descent > maxDescent) {
	                	maxDescent = descent;
	                }
	            	child.setHorizontalOffset(this.width);
            		this.width += childWidth;
	            }
	        } 
	        // Finally, set the baseline and height of the inline
	        this.baseline += (this.baselineAdjust + getPadding(TOP_INDENT));
	        // Example: largest ascent 20, top padding 3, baselineAdjust 4 gives baseline 27. With
	        // largest descent 6 and bottom padding 2, the height is 35.
	        this.height = this.baseline + maxDescent + getPadding(BOTTOM_INDENT);
	        for (int i = 0; i < size; i++) {
	            WmiPositionedView child = (WmiPositionedView)getChild(i);
	            if (child != null) {	            	
	                int childBaseline = child.getBaseline();
	            	if (shouldConstrainChildPrintSize(child)) {
	            		float ratio = ((WmiResizableContainerView)child).getConstrainedSizeRatio();
	            		childBaseline = (int)(childBaseline * ratio);
	            	}
	                // baselineAdjust moves the reported baseline but not the children. With the
	                // numbers above, a child with baseline 12 gets offset 27 - 4 - 12 = 11, so its
	                // baseline lands at 23: the largest ascent plus top padding.
	                child.setVerticalOffset(this.baseline - this.baselineAdjust - childBaseline);
	            }
	        } 
	        this.width += getPadding(RIGHT_INDENT);
	        super.layoutView();
		}
	}
	
	private boolean shouldConstrainChildPrintSize(WmiPositionedView child) {
		boolean constrain = false;
		if (getDocumentView().isPrintView() && child instanceof WmiResizableContainerView) {
			WmiResizableContainerView rc = (WmiResizableContainerView)child;
			constrain = rc.shouldConstrainPrintSize();
		}
		return constrain;
	}
	
	/**
	 * For math layout, the correct way operates in two steps. First layout the children of this
	 * inline. Once that is complete, test to see if any of them are operators. If they are, we
	 * may need to ask them to scale/stretch appropriately and re-layout.
	 */
	public void layoutViewForMath() throws WmiNoReadAccessException {
		if (!isLayoutValid()) {
			this.childShift = 0;
			if (this.resizeStretchyOps) {
				// If we allow resizing of stretchy operators, reset them and check 
				// for Math spaces that allow breaking.
				int size = this.getChildCount();
				// Operators are reset before the first row layout, so the height they are later
				// stretched to does not include an earlier stretch.
				for (int i = 0; i < size; i++) {
					WmiView child = this.getChild(i);
					if (child instanceof WmiMathOperatorView) {
						((WmiMathOperatorView)child).resetStretchy();
					} else if (!containsBreakHints && child instanceof WmiMathSpaceView){
						// containsBreakHints is only ever set to true here; once set it is not
						// rechecked or cleared.
						containsBreakHints = WmiMathSpaceView.isCandidateExplicitBreakSpace((WmiMathSpaceView)child);
					}
				}
	            validateChildren();     
				addNavigationLinks();
				layoutMathRow();
				boolean applyStretchy = false;
				// See if any of our children need to be scaled or stretched
				for (int i = 0; i < size; i++) {
					WmiView child = this.getChild(i);
					if (child instanceof WmiMathOperatorView) {
						WmiMathOperatorView operator = (WmiMathOperatorView)child;
						// Direct operator children stretch to the row height. Any stretch forces a
						// second row layout below.
						if (operator.layoutStretchView(this.height)) {
							applyStretchy = true;
                            operator.setBaseline(getBaseline());
						}
					} else { // Test for possible subsup containing a stretchy operator
                        // test for possible limit operators
						WmiModel childModel = child.getModel();
                        WmiModelTag tag = childModel != null ? childModel.getTag() : null;
						if (tag == WmiModelTag.MATH_SUB_SUP ||
							tag == WmiModelTag.MATH_SUBSCRIPT ||
							tag == WmiModelTag.MATH_SUPERSCRIPT) {
							//dive down into children for a stretchy operator.
							WmiView grandChild = ((WmiCompositeView)child).getChild(0);
							// Only the base of a sub/superscript (child 0) is examined, looking
							// through a style wrapper that has a single child.
							WmiModel grandChildModel = grandChild != null ? grandChild.getModel() : null;
							WmiModelTag grandChildTag = grandChildModel != null ? grandChildModel.getTag() : null;
							if (grandChildTag == WmiModelTag.MATH_STYLE && ((WmiCompositeView)grandChild).getChildCount() == 1) {
								grandChild = ((WmiCompositeView)grandChild).getChild(0);
							}							
							if (grandChild instanceof WmiMathOperatorView){
								WmiMathOperatorView operator = (WmiMathOperatorView)grandChild;								
								int height = operator.getHeight();
								// A script base operator stretches to its own current height, not
								// the row height.
								if (operator.layoutStretchView(height)) {
									// Set the flag so we bubble up to our parent.
									applyStretchy = true;
									operator.setBaseline(getBaseline());
									// If the parent Subsup height changed, then we have to mark the subsup and 
                                    // this inline as invalid and as the operator's parent may
                                    //  also be invalid, we have to force a layout.
                                    if (operator.getHeight() != height) {
                                        ((WmiGenericView)child).markInvalid(LAYOUT_VALIDITY);
                                        // When a style wrapper sits between the script and the
                                        // operator, that wrapper is invalidated as well before the
                                        // script is laid out again.
                                        if (operator.getParentView() != child) {
                                            
                                            ((WmiGenericView)operator.getParentView()).markInvalid(LAYOUT_VALIDITY);         
                                        }   
                                        ((WmiPositionedView)child).layoutView();
                                    }
								}								
							}
						}
					}
					if (child instanceof WmiInlineView) {
						//look for stretchy operator in descendants of inline!
						WmiView candidateOperator = WmiViewUtil.findFirstDescendantOfTag(child, WmiModelTag.MATH_OPERATOR);
						if (candidateOperator instanceof WmiMathOperatorView) {
							WmiMathOperatorView opView = (WmiMathOperatorView)candidateOperator;
							boolean mstyleOnly = true;
							WmiCompositeView parent = opView.getParentView();
							// Only an operator reached through nothing but style inlines is
							// stretched. Any other ancestor between it and this inline leaves it
							// alone.
							while (parent != this) {
								if (parent instanceof WmiInlineView && parent.getModel() instanceof WmiMathStyleModel) {
									parent = parent.getParentView();
								} else {
									mstyleOnly = false;
									break;
								}
							}
							if (mstyleOnly) {
								if (opView.layoutStretchView(this.height)) {
									applyStretchy = true;
                                    opView.setBaseline(getBaseline());
								}
								// Every inline between the operator and this one takes the
								// operator's width, height and baseline, so the second row layout
								// sees the stretched size.
								parent = opView.getParentView();
								while (parent != this) {
									if (parent instanceof WmiInlineView) {
										WmiInlineView inline = (WmiInlineView)parent;
										inline.setWidth(opView.getWidth());
										inline.setHeight(opView.getHeight());
										inline.setBaseline(opView.getBaseline());
									}
									parent = parent.getParentView();
								}
							}
						}
					}
				}
				if (applyStretchy) {
					layoutMathRow();
				}
			} else {
				layoutMathRow();
			}
			// A row whose children give no height still receives a default height.
			if (this.height == 0) {
				WmiMathTextView.setDefaultHeight(this);
			}
			markValid(LAYOUT_VALIDITY);
			this.checkRepaint();
		}
	}


	
	/**
	 * Lays out every child, then places them left to right on a shared baseline with kerning.
	 * Children still invalid after their layout get no horizontal offset and add no width.
	 */
	public void layoutMathRow() throws WmiNoReadAccessException {
		this.width = getPadding(LEFT_INDENT);
		this.height = 0;
		this.baseline = 0;
		int descent = 0;
		int maxDescent = 0;

        int size = getChildCount();
		for (int i = 0; i < size; i++) {
            WmiPositionedView child = (WmiPositionedView)getChild(i);
			if (child != null) {	     
                child.layoutView();
			}
		}

		// Do the horizontal layout
		boolean forcePreKernAdjustment = false;
		boolean forcePostKernAdjustment = false;
		int pendingPostKern = 0;
        WmiModel model = getModel();
        WmiModel parentModel = model != null ? model.getParent() : null;
        WmiModelTag parentTag = parentModel != null ? parentModel.getTag() : null;
		// A row inside a fence applies pre-kern to its first non-empty text-bounds child and adds
		// the trailing post-kern after its last child.
		if (parentTag == WmiModelTag.MATH_FENCED) {
			forcePreKernAdjustment = true;
        }

		for (int i = 0; i < size; i++) {
			WmiPositionedView child = (WmiPositionedView)getChild(i);
            if (child != null && child.isLayoutValid()) {  
                int childWidth = child.getWidth();
				if (child instanceof WmiMathOperatorView) {
					if (childWidth > 0) { // if it has no width, no point in looking at kerning adjustments. 
						WmiMathOperatorView op = (WmiMathOperatorView)child;
						forcePreKernAdjustment = op.forcePreKernAdjustment();
						forcePostKernAdjustment = op.forcePostKernAdjustment();
						// A child's post-kern is held back and added only when a following
						// operator forces post-kern or a fence follows. Until then it is replaced
						// by the next non-empty text-bounds child's value. Example: a pending
						// post-kern of 2 before such an operator moves the operator right by 2.
						if (forcePostKernAdjustment && pendingPostKern > 0) {
							this.width += pendingPostKern;
							pendingPostKern = 0;
						}
					}
		        } else if (child instanceof WmiFencedView) {
					forcePreKernAdjustment = true;
					forcePostKernAdjustment = true;
					if (pendingPostKern > 0) {
						this.width += pendingPostKern;
						pendingPostKern = 0;
					}
		        } else if (childWidth > 0 && forcePreKernAdjustment && child instanceof WmiAdjustableTextBounds) {
					// Pre-kern is applied once and then both force flags are cleared.
					this.width += ((WmiAdjustableTextBounds)child).computePreKernAdjustment();
					forcePreKernAdjustment = false;
					forcePostKernAdjustment = false;
                } 
				descent = child.getHeight() - child.getBaseline();
				if (child.getBaseline() > this.baseline) {
					this.baseline = child.getBaseline();
				}
				if (descent > maxDescent) {
					maxDescent = descent;
                }
                child.setHorizontalOffset(this.width);
				this.width += childWidth;
				if (childWidth > 0 && child instanceof WmiAdjustableTextBounds) {
					pendingPostKern = ((WmiAdjustableTextBounds)child).computePostKernAdjustment();               
                }
			}
        }
		if (parentTag == WmiModelTag.MATH_FENCED) {
			this.width += pendingPostKern;
        }
        this.baseline += (this.baselineAdjust + getPadding(TOP_INDENT));
		this.height = this.baseline + maxDescent + getPadding(BOTTOM_INDENT);
		for (int i = 0; i < size; i++) {
			WmiPositionedView child = (WmiPositionedView)getChild(i);
			if (child != null) {	
				// Here each child's offset is this.baseline minus the child's baseline, so
				// baselineAdjust moves the children too.
				child.setVerticalOffset(this.baseline - child.getBaseline());
			}
		}
		this.width += getPadding(RIGHT_INDENT);	

	}
	
	public void applyMathRules(boolean state) {
		this.useMathRules = state;
	}

	public void lockOperatorSize(boolean state) {
		// true stops stretchy operators from being reset and re-stretched during math layout.
		this.resizeStretchyOps = !state;
	}
	
	public void invalidate(int state) {
		super.invalidate(state);
		// if we are resizeable, and validated by size, force the MathOperators
        // to be invalid, as this may now change.
		if (this.useMathRules && state == 1 && this.resizeStretchyOps && this.children != null) {
			// With math rules and resizing on, state 1 also invalidates the direct operator
			// children so they stretch again on the next layout.
			for (int i = 0; i < this.children.length; i++) {
				WmiView child = this.children[i];
				if (child instanceof WmiMathOperatorView) {
					child.invalidate(state);
                }
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiAdjustableTextBounds#computePreKernAdjustment()
	 */
	public int computePreKernAdjustment() {
		int adjustment = 0;
		int size = getChildCount();
		if (size > 0) {
			int base = 0;
			WmiPositionedView candidate = (WmiPositionedView)getChild(0);
			// A zero-width first child is skipped when another child exists, so kerning comes from
			// the first visible child.
			if (candidate.getWidth() == 0 && size > 1) {
				base = 1;
			}
			adjustment = WmiTextAdjustmentUtils.computePreKernAdjustment(this, base);
		}
		return adjustment;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiAdjustableTextBounds#computePostKernAdjustment()
	 */
	public int computePostKernAdjustment(){
		int adjustment = 0;
		int size = getChildCount();
		if (size > 0) {
			// get the last child or the second last if the child width is 0;
			int base = size - 1;
			WmiPositionedView candidate = (WmiPositionedView)getChild(base);
			// Same rule from the other end: a zero-width last child defers to the one before it.
			if (candidate.getWidth() == 0 && base > 0) {
				base--;
			}
			adjustment = WmiTextAdjustmentUtils.computePostKernAdjustment(this, base);
		}
		return adjustment;		
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiAdjustableTextBounds#computeSpaceAbove()
	 */
	public int computeSpaceAbove() {
		int size = getChildCount();
		int minBase = getHeight();
		// Smallest distance from the top of this inline to any child's content top. It starts at
		// the full height, so an inline with no positioned children reports all of it.
		for (int i = 0; i < size; i++) {
			 WmiView child = getChild(i);
			 if (child instanceof WmiPositionedView){
				 WmiPositionedView pos = (WmiPositionedView)child;
				 int top = pos.getVerticalOffset();
				 if(child instanceof WmiAdjustableTextBounds){
					 top += ((WmiAdjustableTextBounds)child).computeSpaceAbove();
				 }
				 if(top < minBase) {
					 minBase = top;
				 }
			 }
		}		
		return minBase;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiAdjustableTextBounds#computeSpaceBelow()
	 */
	public int computeSpaceBelow() {
		int size = getChildCount();
		int maxBase = 0;
		// Lowest content bottom over the children, using print-constrained heights. With no
		// positioned children the whole height is reported as space below.
		for (int i = 0; i < size; i++) {
			 WmiView child = getChild(i);
			 if (child instanceof WmiPositionedView){
				 WmiPositionedView pos = (WmiPositionedView)child;
				 int childHeight = pos.getHeight();
				 if (shouldConstrainChildPrintSize(pos)) {
					 float ratio = ((WmiResizableContainerView)pos).getConstrainedSizeRatio();
					 childHeight = (int)(childHeight * ratio);
				 }
				 int bottom = pos.getVerticalOffset() + childHeight;
				 if(child instanceof WmiAdjustableTextBounds){
					 bottom -= ((WmiAdjustableTextBounds)child).computeSpaceBelow();
				 }
				 if(bottom > maxBase) {
					 maxBase = bottom;
				 }
			 }
		}		
		return getHeight() - maxBase;
	}

	public int doExplicitLinebreak(WmiParagraphView paragraph) throws WmiNoReadAccessException {
		int success = LINEBREAK_FAIL;
		
		int size = this.getChildCount();
		// Children are tried in order, and the first nonzero result is returned unchanged.
		for (int i = 0; i < size; i++) {
			WmiPositionedView child = (WmiPositionedView)this.getChild(i);
			success = child.doExplicitLinebreak(paragraph);
			if (success != LINEBREAK_FAIL) {
				// Return whatever the child returns
				break;
			}
		}
		
		return success;
	}
	
	
    public int doForcedLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth) throws WmiNoReadAccessException {
        int success = LINEBREAK_FAIL;
    	int childIndex = this.findSpanningView(horizontalOffset, breakWidth);
		if (childIndex >= 0) {
			WmiPositionedView next = (WmiPositionedView)this.getChild(childIndex);
            int childOffset = next.getHorizontalOffset() - childShift;
            // A child that starts left of the shifted origin is not asked to break, and 0 is
            // returned.
            if ( childOffset >= 0 ) {
                success = next.doForcedLinebreak(paragraph, horizontalOffset + childOffset, breakWidth);
            }
        } 
		return success;
    }
	
    
    /**
     * Attempts an implicit line break, first by moving a math inline out of a non-math-mode
     * paragraph inline, then at break hints, and finally by asking the spanning child and
     * the children before it.
     * @param paragraph
     * @param horizontalOffset
     * @param breakWidth
     * @return
     * @throws WmiNoReadAccessException
     */
	public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int threshold) throws WmiNoReadAccessException {
		int success = LINEBREAK_FAIL;
		WmiModel model = this.getModel();
        if (model != null && this.getChildCount() > 0 && model.getTag() == WmiModelTag.MATH) { 
			WmiParagraphView.WmiParagraphInlineView inline = (WmiParagraphView.WmiParagraphInlineView)WmiViewUtil.findAncestorOfClass(this, WmiParagraphView.WmiParagraphInlineView.class);
			if (inline != null && !inline.isMathMode()) {
				// main objective here is to move sequences of this child inline out of a math mode inline.
				// we hang onto the parent, since we may modify it.
				WmiCompositeView parent = this.getParentView();
				int index = parent != null ? parent.indexOf(this) : -1;		
				WmiView centralFragment = null;
			
				// Splits after this inline first when it is wider than the break width, then
				// before it. The parent is looked up again because the first split can replace it.
				if (index >= 0 && this.getWidth() > breakWidth) {
					// this inline is too wide for the break width. Start by cutting off the tail end.
					paragraph.split(parent, index + 1, 0);
				}
				parent = this.getParentView();
				index = parent != null ? parent.indexOf(this) : -1;
				if (index >= 0) {
					// now cut off any leading fragment, leaving just this inline.
					centralFragment = paragraph.split(parent, index, 0);
				}
				// The piece starting at this inline is switched to math mode. Once this branch
				// runs, 2 is returned whether or not any split took place.
				if (centralFragment instanceof WmiParagraphView.WmiParagraphInlineView) {
					((WmiParagraphView.WmiParagraphInlineView)centralFragment).setMathMode();
				}
				// since we modified the parent chain, there's not much sense in trying any fancy layout.
				success = LINEBREAK_SUCCESS_INCREMENT;
			}
		}
		
		// Break hints are tried only when no split happened above.
		if (success == LINEBREAK_FAIL && containsBreakHints && WmiMathSpaceView.breakAtAllNewlines(paragraph, this, breakWidth)) {
			success = LINEBREAK_SUCCESS_NO_INCREMENT;
		}
		
		if (success == LINEBREAK_FAIL) {
			int childIndex = this.findSpanningView(horizontalOffset, breakWidth);
			if (childIndex >= 0) {
				WmiPositionedView next = (WmiPositionedView)this.getChild(childIndex);
				int childOffset = next.getHorizontalOffset() - this.childShift;		
				success = next.doImplicitLinebreak(paragraph, horizontalOffset + childOffset, breakWidth, threshold);
				// Walks back from the spanning child. Each boundary is offered to
				// breakAtDelimiter, which returns 0 here unless a subclass overrides it, before
				// the previous child is asked.
				while (success == LINEBREAK_FAIL && childIndex > 0) {
					success = this.breakAtDelimiter(paragraph, childIndex);
					if (success == LINEBREAK_FAIL) {
						childIndex--;
						// If unable to locate a break in this child, try the previous one
						next = (WmiPositionedView)this.getChild(childIndex);
						childOffset = next.getHorizontalOffset() - this.childShift;							
						success = next.doImplicitLinebreak(paragraph, horizontalOffset + childOffset, breakWidth, threshold);
					}
				}
			}
		}
		return success;
	}

	protected int breakAtDelimiter(WmiParagraphView paragraph, int childIndex) throws WmiNoReadAccessException {
		return 0;
	}
	
	public boolean hasGoodBreakpoint(int horizontalOffset, int breakWidth, int threshold) throws WmiNoReadAccessException {
		boolean success = false;
		int childIndex = findSpanningView(horizontalOffset, breakWidth);
		if (childIndex >= 0) {
			WmiPositionedView next = (WmiPositionedView)this.getChild(childIndex);
			int childOffset = next.getHorizontalOffset() - this.childShift;
			success =  next.hasGoodBreakpoint(horizontalOffset + childOffset, breakWidth, threshold);
			// Same backward walk, without delimiter breaks.
			while (!success && childIndex > 0) {
				childIndex--;
				next = (WmiPositionedView)this.getChild(childIndex);
				childOffset = next.getHorizontalOffset() - this.childShift;		
				success = next.hasGoodBreakpoint(horizontalOffset + childOffset, breakWidth, threshold);			
			}
		}
		return success;
	}
	
	
	/**
	 * Locate the child that spans the requested width
	 * 
	 * @param beginOffset original view offset
	 * @param breakOffset absolute break offset
	 * @return the number of the child that spans the breakOffset.
	 */
	protected int  findSpanningView(int beginOffset, int breakOffset) {
		// Offsets are compared after removing childShift. Example: beginOffset 100, childShift 0,
		// breakOffset 150, children at 0 (width 30), 30 (width 40) and 70 (width 20). The first
		// child ends at 130 and the second at 170, past the break, so 1 is returned. Returns -1
		// when the inline starts at or past the break, or when the first child already starts past
		// it. If no child reaches the break, the last index is returned.
		int childIndex = -1;
		beginOffset = beginOffset - this.childShift; 
		// If this inline starts at or after the break offset, no child spans it
		if (beginOffset < breakOffset) {
			int size = getChildCount();
			for (int i = 0; i < size; i++) {
				WmiPositionedView child = (WmiPositionedView)this.getChild(i);
				if (child.getHorizontalOffset() + beginOffset > breakOffset) { 
					// the child starts after the break, so the previous child spans it
					childIndex = i - 1;
					break;
				} else if (child.getHorizontalOffset() + child.getWidth() + beginOffset > breakOffset) {
					// if the child ends after the breakpoint, then this view is in fact spanning it.
					childIndex = i;
					break;
				} else if (i == size - 1) {
					childIndex = i;
				}
			}
		}
		return childIndex;
	}
	
	public void centerInline(int maxHeight) {
		int actualHeight = 0;
		int size = getChildCount();
		if (size > 0) {
			WmiView child = getChild(size - 1);
			if (child instanceof WmiPositionedView) {
				WmiPositionedView lastKid = (WmiPositionedView)child;
				// Example: content extends 80 past the shift and maxHeight is 100. childShift
				// drops by 10, so draw moves the children 10 to the right. An odd gap loses one to
				// integer division, and nothing changes when the content already reaches
				// maxHeight.
				actualHeight = lastKid.getHorizontalOffset() + lastKid.getWidth() - this.childShift;	
			}
		}
		if (actualHeight < maxHeight) {
			this.childShift -= (maxHeight - actualHeight) / 2;
		}
	}
    
    
    public void adjustVerticalLayout() throws WmiNoReadAccessException {
    	// Width and horizontal offsets are kept; only vertical metrics are recomputed. Inlines
    	// holding an integral-rendered operator, directly or as a script base, are left untouched.
    	if (this.usesIntegralRenderers()) {
    		return;
    	}
        this.height = 0;
        this.baseline = 0;
        int descent = 0;
        int maxDescent = 0;
     
        int size = getChildCount();
        for (int i = 0; i < size; i++) {        	
            WmiPositionedView child = (WmiPositionedView)getChild(i);
            int childHeight = child.getHeight();
            int childBaseline = child.getBaseline();
        	if (shouldConstrainChildPrintSize(child)) {
        		float ratio = ((WmiResizableContainerView)child).getConstrainedSizeRatio();
        		childHeight = (int)(childHeight * ratio);
        		childBaseline = (int)(childBaseline * ratio);
        	}
        	descent = childHeight - childBaseline;
            if (childBaseline > this.baseline) {
            	this.baseline = childBaseline;
            }
            if (descent > maxDescent) {
            	maxDescent = descent;
            }
        }
        //already set. width must remain the same!
        this.baseline += (this.baselineAdjust + getPadding(TOP_INDENT));
        this.height = this.baseline + maxDescent + getPadding(BOTTOM_INDENT);
        for (int i = 0; i < size; i++) {
            WmiPositionedView child = (WmiPositionedView)getChild(i);
            if (child != null) {
                int childBaseline = child.getBaseline();
            	if (shouldConstrainChildPrintSize(child)) {
            		float ratio = ((WmiResizableContainerView)child).getConstrainedSizeRatio();
            		childBaseline = (int)(childBaseline * ratio);
            	}
                child.setVerticalOffset(this.baseline - this.baselineAdjust - childBaseline);
            }
        }
    }
    
	private boolean usesIntegralRenderers() throws WmiNoReadAccessException {
		// A match returns true at once; fullLayout itself is never changed.
		boolean fullLayout = false;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {        	
            WmiView child = getChild(i);
            if (child instanceof WmiMathOperatorView) {
	            WmiMathOperatorView operator = (WmiMathOperatorView)child;
	            if (operator.getRenderer() instanceof WmiIntegralRenderer) {
	            	return true;
	            }
            } else {
                WmiModel childModel = child.getModel();
                WmiModelTag tag = childModel != null ? childModel.getTag() : null;
                if (tag == WmiModelTag.MATH_SUB_SUP ||
    				tag == WmiModelTag.MATH_SUBSCRIPT ||
    				tag == WmiModelTag.MATH_SUPERSCRIPT) {
                    WmiView grandChild = ((WmiCompositeView)child).getChild(0);
                    WmiModel grandChildModel = grandChild != null ? grandChild.getModel() : null;
                    WmiModelTag grandChildTag = grandChildModel != null ? grandChildModel.getTag() : null;
                    if (grandChildTag == WmiModelTag.MATH_STYLE && ((WmiCompositeView)grandChild).getChildCount() == 1) {
                        grandChild = ((WmiCompositeView)grandChild).getChild(0);
                    }							
                    if (grandChild instanceof WmiMathOperatorView){
                        WmiMathOperatorView operator = (WmiMathOperatorView)grandChild;
                        if (operator.getRenderer() instanceof WmiIntegralRenderer) {
                        	return true;
                        }
                    }
                }
            }
        }
		return fullLayout;
    }
}
