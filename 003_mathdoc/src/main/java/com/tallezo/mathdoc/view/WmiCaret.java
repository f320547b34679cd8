package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiDocumentScroller;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Marks the caret position as a line drawn from (right, top) to (left, bottom). The line is hidden
 * and shown again through a shared static timer that triggers repaints.
 */
public class WmiCaret implements WmiPositionMarker {

    private static final int TIMER_UNINITIALIZED = -1;
    private static final int DEFAULT_TIMER_DELAY = 600;

    private static int timerDelay = TIMER_UNINITIALIZED;

    protected WmiMathDocumentView docView;
    protected WmiScrollableContainerView container;

    // The "visible offset" of the caret is measured in untransformed
    // coordinates relative to the container
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;
    private boolean visible = false;
    private boolean blinkOn = true;
    private WmiPositionedView caretView = null;
    private WmiModel caretModel = null;
    private int offset = 0;

    private long blinkTime = 0;

    protected AffineTransform tx;

    /**
     * Shared by every caret. After cancel() it cannot accept new tasks.
     */
    static private Timer timer = new Timer();
    
	public class CaretRepainter extends TimerTask {

		public void run() {
            repaint();
		}
		
	}

    public WmiCaret(WmiMathDocumentView docView) {
        super();
        this.docView = docView;
        this.container = this.docView;

        this.tx = this.container.getViewTransform();
        
        // The blink rate is read once, by the first caret constructed. UIManager.getInt returns 0
        // when the key is missing, and that falls back to 600 ms.
        if (timerDelay == TIMER_UNINITIALIZED) {
        	// Read the value specified in the Look and Feel.
        	timerDelay = UIManager.getInt("TextPane.caretBlinkRate");
        	if (timerDelay == 0) {
        		timerDelay = DEFAULT_TIMER_DELAY;
        	}
        }
    }
    
    public static void resetTimer() {
    	timer = new Timer();
    }
    
    public static void cancelTimer() {
        try {
            timer.cancel();
        }
        catch (IllegalStateException e) {
            // it can be cancelled already!
        }
    }

    protected void repaint() {
        if (this.container != null) {
            Point offset = WmiViewUtil.offsetForContainer(this.container);
            Point containerOffset = this.container.getContainerOffset();
            // Skipped when the caret's bottom edge is at or above the top of the document area.
            if (this.bottom + containerOffset.y + offset.y > 0) {
                // Bounds are inclusive, so a caret with left == right still repaints a
                // one-pixel-wide column.
                this.repaintTransformedBounds(this.left + offset.x + containerOffset.x,
                                this.top + offset.y + containerOffset.y,
                                this.right - this.left + 1,
                                this.bottom - this.top + 1);
            }
        }
    }

    protected void repaintTransformedBounds(int x, int y, int w, int h) {
        if (this.tx != null) {
            // Transform the bounding box to the container's 
            // coordinate system, then inflate slightly to compensate
            // for rounding errors on transformation.
            Point2D ul = new Point2D.Double(x, y);
            Point2D br = new Point2D.Double(x + w, y + h);
            this.tx.transform(ul, ul);
            this.tx.transform(br, br);
            // Example: with ul (10, 20) and br (12, 40), the result is x=9, y=19, w=5, h=23. That
            // covers 9..14 by 19..42, which is enough to absorb truncation from the (int) casts.
            x = (int)ul.getX() - 1;
            y = (int)ul.getY() - 1;
            w = (int)br.getX() - x + 2;
            h = (int)br.getY() - y + 2;
        }
        this.docView.repaint(x, y, w, h);
    }

    /**
     * @param container The container view that owns the caret.
     * @param left The caret's left bound
     * @param top The caret's top bound
     * @param right The caret's right bound
     * @param bottom The caret's bottom bound
     */
    public void updateCaretBounds(WmiScrollableContainerView container, int left, int top, int right, int bottom) {
        // Visibility is captured before hide() clears it. The old bounds get erased, the new
        // bounds stored, and only a caret that was showing is shown again.
        boolean isVisible = this.visible;

        // A null container falls back to the document view.
        this.container = (container != null) ? container : this.docView;
        AffineTransform tx = (this.container != null) ? this.container.getViewTransform() : null;
        this.tx = tx;

        if (isVisible) {
            this.hide();
        }

        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;

        if (isVisible) {
            this.show();
        }
    }

    protected void drawCaret(Graphics g) {
        Rectangle clip = g.getClipBounds();
        Color c = g.getColor();
        
        g.setColor(Color.BLACK);

        // The caret's view coordinates need to be transformed
        // into the container's coordinate system before they
        // are offset by the container's location in the document view.
        Graphics2D g2d = (Graphics2D)g;
        AffineTransform origTx = g2d.getTransform();

        if (this.tx != null) {
            g2d.setTransform(this.tx);
        }

        // Offset the caret for transformations on the owning container, then
        // apply all transformations on its parents.
        Point offset = WmiViewUtil.offsetForContainer(this.container);
        // The clip is set only for nested containers. The document view draws with the existing
        // clip.
        if (!this.container.isDocumentView()) {
            // Clip to the container's bounds at its position in the document.
            Point pgOffset = WmiViewUtil.getAbsoluteOffset(this.container);
            Rectangle bounds = this.container.getBounds();
            g.setClip(pgOffset.x, pgOffset.y, bounds.width, bounds.height);
        }
        Point containerOffset = this.container.getContainerOffset();
        if (containerOffset != null) {
            offset.x += containerOffset.x;
            offset.y += containerOffset.y;
        }
        Point docOffset = WmiViewUtil.getAbsoluteOffset(this.container);
        if (this.getRight() + offset.x < docOffset.x + this.container.getWidth() ||
            this.getLeft() + offset.x > docOffset.x ||
            this.getBottom() + offset.y < docOffset.y + this.container.getHeight() ||
            this.getTop() + offset.y > docOffset.y) 
        {
            g.drawLine(this.getRight() + offset.x, this.getTop() + offset.y,
                    this.getLeft() + offset.x, this.getBottom() + offset.y);
        }
        
        // Colour, clip and transform are restored so that later painting on this Graphics is
        // unaffected.
        g.setColor(c);
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        g2d.setTransform(origTx);
    }

    protected int getBottom() {
        return this.bottom;
    }

    protected int getLeft() {
        return this.left;
    }

    protected int getRight() {
        return this.right;
    }

    protected int getTop() {
        return this.top;
    }

    public void updateView(WmiPositionedView view, int offset) throws WmiNoReadAccessException {
        WmiModel oldModel = null;
        int oldOffset = this.offset;
        if (this.caretView != null) {
            oldModel = this.caretView.getModel();
        }
        
        this.caretView = view;
        this.caretModel = (view != null) ? view.getModel() : null;
        
        // An offset of -1 means the end of the view. That is its child count or traversable count,
        // or 0 for any other view.
        if (offset == -1) {
        	if (view instanceof WmiCompositeView) {
        		offset = ((WmiCompositeView)view).getChildCount();
        	} else if (view instanceof WmiTraversableView) {
        		offset = ((WmiTraversableView)view).getTraversableCount();
        	} else {
        		offset = 0;
        	}
        }
        this.offset = offset;

        // Dynamically update the active edit attributes to match what
        // is around the model. Recurse to the most distant leaf in the
        // tree that is still in the correct "direction" of the caret.
        // If the caret is at position 0, then pick up the leftmost leaf,
        // otherwise pick up the rightmost. If either (1) there is no edit 
        // region, or (2) the active edit attributes would not change,
        // skip the update.
        if (view != null) {
            WmiModel model = view.getModel();
            // Attributes are refreshed only when the model or offset actually changed.
            if (model != null && (model != oldModel || this.offset != oldOffset)) {
                WmiMathDocumentModel doc = model.getDocument();
                while (model instanceof WmiCompositeModel) {
                    WmiCompositeModel composite = (WmiCompositeModel)model;
                    int count = composite.getChildCount();
                    // An empty composite ends the descent, and its own attributes are used.
                    if (count <= 0) {
                        break;
                    }
                    if (this.offset == 0) {
                        model = composite.getChild(0);
                    } else {
                        model = composite.getChild(count - 1);
                    }
                }

                doc.getActiveEditAttributes().addAttributes(model.getAttributes());
            }
        }


        // The transform comes from the container enclosing the new view. The container field is
        // left unchanged here.
        WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(this.caretView);
        AffineTransform tx = (container != null) ? container.getViewTransform() : null;
        this.tx = tx;

        if (container != null && this.docView != null) {
            this.docView.setActiveContainer(container);
        }
        
        // Listeners are notified even when the view is null.
        docView.notifyMarkerPositionChanged();
    }

    public Rectangle getBounds() {
        Point offset = WmiViewUtil.offsetForContainer(this.container);
        return new Rectangle(this.left + offset.x,
                             this.top + offset.y,
                             this.right - this.left,
                             this.bottom - this.top);
    }

    public WmiViewPath getViewPath() {
        WmiViewPath path = null;
        if (this.visible && this.caretView != null) {
            path = new WmiViewPath(this.caretView);
            // For a composite, any positive offset is recorded as -1.
            if (this.offset > 0 && this.caretView instanceof WmiCompositeView) {
                // Caret is after the view, so point at the last child (hops
                // out of a composite, though)
                path.push(-1);
            } else {
                path.push(this.offset);
            }
        }

        return path;
    }

    public WmiModelPosition getModelPosition() {
        WmiModelPosition pos = null;
        if (this.caretView != null && this.caretModel != null) {
            int offset = this.offset;

            if (this.caretView instanceof WmiTextView) {
                // Text views hold offsets relative to their start. For example, start 10 plus
                // offset 3 gives model position 13.
                offset += ((WmiTextView)this.caretView).getStartOffset();
            }
            
            pos = new WmiModelPosition(this.caretModel, offset);
        }
        
        return pos;
    }

    public void hide() {
        this.blinkOn = false;
        this.visible = false;
        this.docView.setFocusedView(null);
        
        this.repaint();
    }
    
    public boolean isVisible(){
    	return visible;
    }

    public void paint(Graphics g) {
        if (this.visible) {
            if (this.blinkOn) {
                this.drawCaret(g);
            }
            // The blink state flips at most once per delay. Every paint while visible schedules
            // another repaint, so the blinking keeps itself going until hide() clears visible.
            long time = System.currentTimeMillis();
            if (this.blinkTime < time) {
                this.blinkOn = !this.blinkOn;
                this.blinkTime = time + timerDelay;
            }
            // Once cancelTimer() has run, schedule throws until resetTimer() installs a new timer.
            // The exception is swallowed.
            try {
            	timer.schedule(new CaretRepainter(), timerDelay);
            }
            catch (IllegalStateException e) {
                // the timer can be cancelled already
            }
        }
    }

    /**
     * Inclusive bounds, with the +1 matching the repaint rectangle.
     */
    protected Rectangle getScrollBoundingRect() {
        return new Rectangle(this.left,
                             this.top,
                             this.right - this.left + 1,
                             this.bottom - this.top + 1);
    }

    public void scrollVisible() {
        Rectangle r = this.getScrollBoundingRect();

        WmiDocumentScroller.scrollVisible(this.container, r);

        // Recurse up the parents until the offset can't be obtained or we run out of parents
        WmiScrollableContainerView container = this.container;
        WmiCompositeView parentView;

        // The rectangle is moved into coordinates relative to the container's visible area and
        // shifted by its container offset. Each enclosing container then gets it adjusted by its
        // relative offset.
        Rectangle containerVisRect = container.getVisibleRect();
        Point substractedOffset = container.getContainerOffset();
        r.x -= containerVisRect.x;
        r.y -= containerVisRect.y;
        r.x += substractedOffset.x;
        r.y += substractedOffset.y;

        // Stops at the root, or at the first parent with no enclosing scrollable container.
        while ((parentView = container.getParentView()) != null) {

            // Check to see if there is a container we can get the scrolled offset from. First check to see if
            // the container's parent is a container.
            WmiScrollableContainerView parentContainer = null;
            if (parentView instanceof WmiScrollableContainerView) {
                parentContainer = (WmiScrollableContainerView)parentView;
            } else {
                // ok, parent is not a container. Try getting it from its ancestor.
                parentContainer = (WmiScrollableContainerView)WmiViewSearcher.findFirstAncestor(parentView,
                        WmiViewSearcher.matchViewClass(WmiScrollableContainerView.class));
            }

            if (parentContainer != null) {
                Point offset = WmiViewUtil.getRelativeOffset(container, parentContainer);
                r = new Rectangle(r.x + offset.x, r.y + offset.y, r.width, r.height);
                WmiDocumentScroller.scrollVisible(parentContainer, r);
                container = parentContainer;
            } else {
                break;
            }
        }
    }

    public void scrollToTop() {
        Rectangle r = new Rectangle(this.left,
                                    this.top,
                                    this.right - this.left + 1,
                                    this.bottom - this.top + 1);
        WmiDocumentScroller.scrollToTop(this.container, r);
    }

    public void updateMarkerPosition(WmiModel model, int offset) throws WmiNoReadAccessException {
        this.offset = offset;
        if(model instanceof WmiTextModel)
        {
        	// Walk the following text siblings until the offset falls within
        	// the current text model.
        	int modelLength = ((WmiTextModel)model).getLength();
        	// A negative offset means the end of this text model.
        	if (offset < 0) {
        		this.offset = modelLength;
        	}
            // Carries the excess into following text siblings. Example: with length 5, offset 8
            // and a next text sibling of length 10, the offset becomes 3 in that sibling. With no
            // next sibling, or one that isn't text, the offset is clamped to the length, which
            // ends the loop.
            while (this.offset > modelLength) {
            	WmiCompositeModel parent = model.getParent();
            	int idx = parent != null ? parent.indexOf(model) : -1;
            	if ((idx >= 0) && (idx < parent.getChildCount() - 1)) {
            		WmiModel nextChild = parent.getChild(idx+1);
            		if (nextChild instanceof WmiTextModel) {
            			this.offset -= modelLength;
            			model = nextChild;
            			modelLength = ((WmiTextModel)model).getLength();
            		} else {
            			this.offset = modelLength;
            		}
            	} else {
            		this.offset = modelLength;
            	}
            }

        }

        WmiView caretView = WmiViewUtil.modelToView(docView, model, this.offset);

        if(caretView instanceof WmiPositionedView){
            if (caretView instanceof WmiTextView) {
                // Converts the model offset to one relative to the view. A negative offset means
                // the end of the view.
                if (this.offset >= 0) {
                    this.offset -= ((WmiTextView)caretView).getStartOffset();
                } else {
                    this.offset = ((WmiTextView)caretView).getLength();
                }
            }
            ((WmiPositionedView) caretView).setPositionMarker(this.offset);
		} else {
			// When no positioned view is found, the document's marker is cleared.
			docView.setPositionMarker(null);
		}
    }

    public void resync() throws WmiNoReadAccessException {
        // When either field is null, both are cleared, but show() is still called.
        if (this.caretView != null && this.caretModel != null) {
            int offset = this.offset;

            if (this.caretView instanceof WmiTextView) {
                offset += ((WmiTextView)this.caretView).getStartOffset();
            }
            
            this.updateMarkerPosition(this.caretModel, offset);
        } else {
            this.caretView = null;
            this.caretModel = null;
        }

        this.show();
    }

    public void show() {
        // If this runs off the event dispatch thread, it posts itself back with invokeLater. In
        // that case show() returns before the caret is visible. The tree lock is always taken
        // before the timer lock.
        Runnable showerRunnable = new Runnable() {
            public void run() {                
                if (EventQueue.isDispatchThread()) {
            		synchronized (docView.getTreeLock()) {
                		synchronized (timer) {
	                        visible = blinkOn = true;
	        
	                        // In case the focus got knocked out from under us,
	                        // put it back before change the blink state.
	                        if (WmiCaret.this.caretView != null) {
	                            docView.setFocusedView(caretView);
	                        }
	                        repaint();
	                        // The next blink is pushed one delay ahead, so the first paint draws
	                        // the caret instead of toggling it off straight away.
	                        blinkTime = System.currentTimeMillis() + timerDelay;
	                        try {
	                        	timer.schedule(new CaretRepainter(), timerDelay);
	                		}
	                		catch (IllegalStateException e) {
                                // the timer can be cancelled when this code is running
	                		}
	                	}
                	}
                } else {
                    SwingUtilities.invokeLater(this);
                }
            }
        };
        // Make sure that the code to update the caret state happens in the AWT
        // event thread.
        showerRunnable.run();
    }

	public WmiPositionedView getView() {
		return this.caretView;
	}

	public int getOffset() {
		return this.offset;
	}

    /**
     * Tests if a caret is part of read-only document content. Either the model that the caret is tied to
     * has been marked as read-only, or the model is in part of the document that has been marked as read-only.
     * @return true if the caret is within a region that has been marked read-only, false if the caret is
     * not within a read-only zone.
     *
     * @throws WmiNoReadAccessException
     */
    public boolean isReadOnly() throws WmiNoReadAccessException {
        boolean result = false;
        if (this.docView != null && this.caretModel != null) {
            // Assumes the document view's model is a WmiMathDocumentModel.
            result = !((WmiMathDocumentModel)this.docView.getModel()).isMutableModel(this.caretModel);
        }

        return result;
    }
}
