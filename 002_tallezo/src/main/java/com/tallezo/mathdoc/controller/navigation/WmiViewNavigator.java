package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiResizableContainerView;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Utility class for helping in programmatic navigation through a document tree.
 */
public class WmiViewNavigator {

    // the current view
    private WmiView reference;
    // the current offset within the model represented by <code>reference</code>
    private int offset;

    // the "paragraph" (or logical model boundary that <code>reference</code> is contained in)
    private WmiRowView parentRowView = null;
    // the "inline layout", i.e., actual text line within the paragraph
    private WmiInlineView parentInlineView = null;
    // index of the current line within the paragraph
    private int rowIndex = -1;
    /*
     * Whether or not selection of text should be done while navigating to the
     * view.
     */
    private boolean selectionCommand;

    /*
     * This is a cached value of the paragraph offset: the number of
     * characters preceding the caret, within the current paragraph. If this
     * value is neither set, nor is it recalculatable, it will be negative.
     */
    private int lineOffset = -1;

    // cached text of the current line
    private String text = null;

    /**
     * Creates a navigator positioned at offset <code>o</code> within the view
     * <code>r</code>.
     *
     * @param r the target of the navigator
     * @param o the offset.
     * @param selectionCommand whether or not text selection should be done upon
     *      navigating to the given view.
     */
    public WmiViewNavigator(WmiView r, int o, boolean selectionCommand) {
        reference = r;
        offset = o;

        // Set this flag to perform text selection.
        this.selectionCommand = selectionCommand;

        extractParentRowView();
    }

    public void extractParentRowView() {
        // The search starts at the parent, so a row view given as reference resolves to its
        // enclosing row.
        WmiCompositeView parent = reference.getParentView();
        WmiView child = reference;

        while((parent != null) && !(parent instanceof WmiRowView)){
            child = parent;
            parent = parent.getParentView();
        }

        if(parent != null){
            parentRowView = (WmiRowView)parent;
            // child is the direct child of the row that contains reference, so rowIndex is the
            // index of the current line within the row.
            rowIndex = parent.indexOf(child);
            if(rowIndex >= 0){
                WmiView view = parent.getChild(rowIndex);
                if(view instanceof WmiInlineView){
                    parentInlineView = (WmiInlineView)view;
                }
                else{
                    parentInlineView = null;
                }
            }
        }
        else{
            parentRowView = null;
            parentInlineView = null;
            rowIndex = -1;
        }

        // The text and line offset caches are both cleared here.
        text = null;
        lineOffset = -1;
    }

    public void updatePosition(WmiView r, int o){
        // Line context and caches are not refreshed; callers that may have changed rows call
        // extractParentRowView afterwards, as updateRow does.
        reference = r;
        offset = o;
    }

    /**
     * Gets the current view.
     * @return the current view.
     */
    public WmiView getReferenceView(){
        return reference;
    }


    public int getViewOffset(){
        return offset;
    }

    /**
     * Gets the current line view.
     *
     * @return the current line.
     */
    public WmiInlineView getLine(){
        return parentInlineView;
    }

    private void getText(WmiCompositeView composite, StringBuffer output)
                  throws WmiNoReadAccessException
    {
        for(int i = 0; i < composite.getChildCount(); ++i){
            WmiView child = composite.getChild(i);

            if(child instanceof WmiTextView){
                WmiTextView textChild = (WmiTextView)child;
                output.append(textChild.getText());
            }
            else if(child instanceof WmiCompositeView){
                getText((WmiCompositeView)child, output);
            }
        }
    }

    /**
     * Gets the text of the current line.
     *
     * @return the text of the current line, or an empty string if there is no line.
     */
    public String getText() throws WmiNoReadAccessException {
        // The line text is cached until extractParentRowView clears it; with no line it becomes an
        // empty string.
        if(parentInlineView == null){
            text = null;
        }
        else if (text == null){
            WmiView child;
            WmiTextView textView;
            StringBuffer sb = new StringBuffer();

            int size = parentInlineView.getChildCount();
            for(int i = 0; i < size; i++){
                child = parentInlineView.getChild(i);

                // Append any WmiTextView's text.
                if(child instanceof WmiTextView) {
                    // Text view found.
                    textView = (WmiTextView)child;
                    sb.append(textView.getText());
                }

                // Collect the text nested inside composite views.
                else if( child instanceof WmiCompositeView ) {
                    getText( (WmiCompositeView) child, sb);
                }

                // If we find some other view, substitute an 'x'.
                else {
                    // One character per such view keeps the string aligned with the width of 1
                    // that getWidth gives it.
                    sb.append("x");
                }

            }

            text = sb.toString();
        }

        /*
         * Just make sure text is not null for some reason.  Certain code below
         * might not expect this.
         */
        if (text == null) { text = new String(); }

        return text;
    }

    /**
     * Gets the character-offset of the current cursor position
     * from the beginning of the line.
     *
     * @return the character offset of the cursor from the beginning of the line.
     */
    public int getOffset() throws WmiNoReadAccessException {

        // line == null means that we are not in a row view
        if(parentInlineView == null){
            lineOffset = -1;
        }

        // Only recalculate when there is no cached value.
        else if(lineOffset < 0) {

            // Otherwise, unwrap each of our parents, and accumulate the
            // sum of the widths of the preceeding views
            lineOffset = 0;

            WmiCompositeView parent = reference.getParentView();
            WmiView child = reference;

            // move up until the current parent is the parentInlineView
            while (parent != parentInlineView) {

                // the offset of child is the sum of the offsets of all the widths of all
                // of its preceding siblings
                int childOffset = getOffset(parent, child);
                if (childOffset < 0) {
                    lineOffset = -1;
                    break;
                }
                lineOffset += childOffset;

                child = parent;
                parent = child.getParentView();
            }

            // 'child' is a child of parentInlineView and a (probably distant) ancestor of current caret
            if (lineOffset >= 0) {

                // Then finally look for the number of text characters before
                // the selected view.
                int childOffset = getOffset(parentInlineView, child);

                // The line offset becomes invalid if childOffset is invalid.
                if (childOffset >= 0) {
                    lineOffset += childOffset;

                    // Add on the offset to the current view (e.g. if we're in
                    // the parentInlineView, the offset within the WmiTextView
                    // or whatever is "reference").
                    lineOffset += offset;
                } else {
                    lineOffset = -1;
                }
            }
        }
        return  lineOffset;
    }

    /**
     * Calculates the offset of the <code>child</code> view contained within <code>parent</code>,
     * based on the widths of the siblings of child preceding it within <code>parent</code>.
     *
     * TODO: move this logic to the views, eliminating the need to cast to specific view types
     *
     * @param parent
     * @param child
     * @return Total width of all preceeding child views of <code>parent</code>, or -1 if
     * <code>child</code> is not contained in <code>parent</code>.
     * @throws WmiNoReadAccessException
     */
    public int getOffset(WmiCompositeView parent, WmiView child)
                 throws WmiNoReadAccessException
    {
        int childOffset = -1;
        int index = parent.indexOf(child);
        if(index >= 0){

            childOffset = 0;

            // Sum the widths of the preceding siblings
            for(int i = 0; i < index; i++){
                child = parent.getChild(i);
                childOffset += getWidth(child);
            }
        }

        return childOffset;
    }

    /**
     * Gets the horizontal caret offset.
     *
     * @return the horizontal position of the position marker, or -1 if there is
     * no position marker.
     */
    public int getHorizontalOffset() {

        int pos = -1;

        WmiMathDocumentView docView = reference.getDocumentView();
        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null) {
        	Rectangle bounds = marker.getBounds();
        	pos = bounds.x;
        }

        return pos;
    }

    public void setNearest(int pos) throws WmiNoReadAccessException{
        setNearest(parentInlineView, pos);
    }

    public void setNearest(WmiPositionedView view, int pos) throws WmiNoReadAccessException{
        Point pt = WmiViewUtil.getAbsoluteOffset(view);

        // pos is an absolute x. Left of the view gives offset 0, right of it gives the view's full
        // width in characters.
        if(pt.x > pos){
            updatePosition(view, 0);
        }
        else if(pos > (pt.x + view.getWidth())){
            reference = view;
            offset = getWidth(view);
        }
        else{
            if(WmiViewUtil.isTraversableView(view)){
                // Pick out the best element...
                pt.x = pos - pt.x;
                pt.y = view.getHeight() / 2;

                int coffset = ((WmiTraversableView)view).getOffset(pt);
                // A negative offset leaves reference and offset unchanged.
                if(coffset < 0){
                    // nothing, the offset is bad
                }
                else{
                    reference = view;
                    offset = coffset;
                }
            }
            else{
                reference = view;
                offset = 0;
            }
        }
    }

    public boolean setNearest(WmiPositionedView view, Point pt) {
        boolean success = false;

        WmiViewPosition pos = WmiViewUtil.findNearestView(view, pt);
        if(pos != null){
            reference = pos.getView();
            offset = pos.getOffset();
            success = true;
        }

        return success;
    }

    /**
     * Obtains the actual width of the given <code>view</code> in terms of
     * "number of text characters"
     *
     * @param view the view for which the width is calculated.
     * @return the width of the view (in characters)
     */
    public static int getWidth(WmiView view) throws WmiNoReadAccessException {

        // Any view that is neither text nor traversable counts as a single character.
        int width = 1;  // default to one
        if(view instanceof WmiTextView){
        	width = ((WmiTextView)view).getEndOffset() - ((WmiTextView)view).getStartOffset();
        }
        // Is view traversable?
        else if(WmiViewUtil.isTraversableView(view)){
            width = ((WmiTraversableView)view).getTraversableCount();
        }
        return width;
    }

    /**
     * Given a new offset position within a paragraph, reduces that
     * character offset into a view and an offset within the view,
     * adjust the state of this view to that view.
     *
     * @param pos the character offset within the paragraph in which
     *        the real cursor position is located.
     */
    public void updateOffset(int pos) throws WmiNoReadAccessException {

        if (parentInlineView != null) {
            WmiView view = null;

            // cycle through the children of the line
            int size = parentInlineView.getChildCount();
            int nextOffset = 0;
            int lastOffset = 0;
            WmiView prospect = null;
            for (int i = 0; i < size; i++) {
                prospect = parentInlineView.getChild(i);
                nextOffset += getWidth(prospect);
                // The first child whose running end reaches pos wins, so a pos exactly at a
                // boundary stays at the end of the earlier view. With widths 3, 4, 2 and pos 3
                // this gives offset 3 in the first child, and pos 5 gives offset 2 in the second.
                // A pos past the line's end falls through to the last child at its full width.
                if (nextOffset >= pos) {
                    view = prospect;
                    break;
                }
                lastOffset = nextOffset;
            }

            if(view == null){
                reference = prospect;
                offset = getWidth(reference);
            }
            else{
                reference = view;
                offset = pos - lastOffset;
            }

            // The cache is set to the requested pos directly, even when pos lay beyond the line
            // and was clamped above.
            lineOffset = pos;
        }
    }

    /**
     * Moves up or down a "row" based on the direction of <code>direction</code>.
     *
     * @param direction specifies which direction the caret should move vertically.
     *    <UL>
     *    <li>A positive value indicates "down"</li>
     *    <li>A value of zero or less indicates "up"</li>
     *    </UL>
     *
     * @return true if the caret was moved vertically
     * @throws WmiNoReadAccessException
     */
    public boolean updateRow(int direction) throws WmiNoReadAccessException {

        boolean success = false;

        WmiView view = getReferenceView();
        WmiView nextView = null;

        // Unwind reference to find a view which represents the selected view
        // that can navigate up.
        while (view instanceof WmiPositionedView) {

            // Attempt to take the nextView
            WmiPositionedView posView = (WmiPositionedView)view;

            // Argument 1 asks for the view below and 0 for the view above; a view with neither
            // hands the search to its parent.
            nextView = posView.getNextView(direction > 0 ? WmiPositionedView.DIRECTION_DOWN : WmiPositionedView.DIRECTION_UP);

            if (nextView != null) {
                break;
            }

            // Move to the parent
            view = view.getParentView();

            // UP,DOWN is valid only inside a traversable view
            if(view instanceof WmiTraversableView){

                WmiTraversableView traverse = (WmiTraversableView)view;
                int type = traverse.getTraversalType();

                // Traversal type bit 0x10 blocks leaving this container, so vertical movement
                // stops here without changing the position.
                if((type & WmiTraversableView.TRAVERSAL_FOCUS_BOUNDARY) != 0){
                    return false;
                }
            }
        }

        // Obtain the next peer view
        WmiPositionedView referenceView = (WmiPositionedView)getReferenceView();
        Point pt = WmiViewUtil.getAbsoluteOffset(referenceView);

        // Save absolute horizontal position.  It will be restored upon
        // successfully navigating to a new line.
        pt.x = referenceView.getDocumentView().getLastHorizontalPosition();

        // Find local horizontal position, relative
        int xOffset = pt.x;

        if(nextView != null){
            Point base = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)nextView);
            // Going down, the point lands on the next view's top edge (y = 0); going up, on its
            // bottom edge (y = height), because pt.y holds the reference's absolute y.
            int yOffset = (direction > 0) ? -pt.y : ((WmiPositionedView)nextView).getHeight() - pt.y;

            // Adjust for position here...
            pt.translate(-base.x, yOffset);
        }

        // Traverse down the point until the point is contained within nextView
        WmiPositionedView child;
        while (nextView != null) {
            if(WmiViewUtil.isTraversableView(nextView)){
                WmiTraversableView traversible = (WmiTraversableView)nextView;
                int type = traversible.getTraversalType();

                // Type 8 is not descended into; the caret is placed by x position alone and the
                // line context is rebuilt.
                if(type == WmiTraversableView.ATOMIC_TRAVERSAL) {
                    // implicit view: no traversal into it, only one navigation direction
                    setNearest((WmiPositionedView)nextView, xOffset);
                    extractParentRowView();
                    success = true;
                    return success;
                }
            }

            // Run to the next parent
            child = ((WmiPositionedView)nextView).getViewForNavigation(direction > 0 ? WmiPositionedView.LOCATION_TOP : WmiPositionedView.LOCATION_BOTTOM, pt);

            // Test if we should terminate...
            if(child == null){
                setNearest((WmiPositionedView)nextView, xOffset);
                extractParentRowView(); // rediscover the rows...
                success = true;
                break;
            }
            else{
                nextView = child;
                // Convert the point into the child's coordinates before asking the child for its
                // own navigation target.
                pt.translate(-child.getHorizontalOffset(), -child.getVerticalOffset());
            }
        }

        return success;
    }


    //Created to manage changing of [shift+]left or [shift+]right selection end points
	public boolean updateLeftRightSelectionEndpoint(int direction)throws WmiNoReadAccessException{
		WmiView view= getReferenceView();
		WmiMathDocumentView docView= view.getDocumentView();
		WmiSelection selection = docView.getSelection();
		WmiViewPath path = null;
		// One-element array that extractView fills with the offset inside the returned view.
		int[] myOffset = new int[1];
		boolean success= false;
		if (selection != null){
			// Only a direction of -1 moves the selection start; every other value moves the
			// selection end.
			path = direction ==-1 ? selection.getSelectionStartPath(): selection.getSelectionEndPath();
			if (path != null){
				view=path.extractView(docView, myOffset);
				if(WmiViewUtil.isTraversableView(view)){
					myOffset[0] += direction;
					//checking offset Limits
					int limit = ((WmiTraversableView)view).getTraversableCount();
					// The new offset must stay in [0, limit); with limit 5, offset 4 moved right
					// gives 5 and is rejected.
					if((myOffset[0]>=0) && (myOffset[0]<limit)){
					    updatePosition(view, myOffset[0]);
					    success = true;
					} 
				} 
			}
		}
		return success;		
	}

    /**
     * Moves to the left or right, based on the direction of <code>direction</code>.
     *
     * @param direction specifies the direction the caret should move horizontally.
     *    <UL>
     *    <li>A positive value indicates "right"</li>
     *    <li>A value of zero or less indicates "left"</li>
     *    </UL>
     *
     * @return true on successful navigator; false otherwise.
     * @throws WmiNoReadAccessException if we do not have permission to read the document.
     */
    public boolean updateLeftRight(int direction) throws WmiNoReadAccessException {

        boolean success = false;
        WmiView view = getReferenceView();
        WmiView nextView = null;

        // Unwind reference to find a view which represents the selected view
        // that we can navigate up.
        while (view instanceof WmiPositionedView) {

            // Attempt to take the nextView
            WmiPositionedView posView = (WmiPositionedView)view;

            // Argument 3 asks for the view to the right and 2 for the view to the left.
            nextView = posView.getNextView(direction > 0 ? WmiPositionedView.DIRECTION_RIGHT : WmiPositionedView.DIRECTION_LEFT);

            if (nextView != null) {

                // Ordinary views will have a valid 'nextView'
                break;
            }

            // Move to the parent
            view = view.getParentView();

            // LEFT, RIGHT is valid only inside a traversable view
            if( !WmiViewUtil.isTraversableView(view) ) {

                // Keep moving up through non-traversable parents.
                continue;
            }

            WmiTraversableView traverse = (WmiTraversableView)view;
            int type = traverse.getTraversalType();

            if((type & WmiTraversableView.TRAVERSAL_FOCUS_BOUNDARY) != 0){
                return false;
            }

            // Only a direction of exactly 1 or -1 reaches these checks. Leaving rightward through
            // a container with bit 4 stops at its offset -1, and leaving leftward with bit 2 stops
            // at offset 0.
            if((direction == 1) && ((type & WmiTraversableView.RIGHT_TRAVERSAL_BOUNDARY) != 0)){
                updatePosition(view, -1);
                success = true;
                break;
            }
            else if((direction == -1) && ((type & WmiTraversableView.LEFT_TRAVERSAL_BOUNDARY) != 0)){
                updatePosition(view, 0);
                success = true;
                break;
            }
        }

        // Equation container view has to be treated like a traversable...
        if( nextView instanceof WmiResizableContainerView ) {

            updatePosition(nextView, 0);
            success = true;
        }

        if (!success) {

            // Traverse down the point until the point is contained within nextView
            WmiPositionedView child;
            Point pt = new Point(0,0);

            while (nextView instanceof WmiPositionedView) {
                if(WmiViewUtil.isTraversableView(nextView)){
                    WmiTraversableView traversible = (WmiTraversableView)nextView;
                    int type = traversible.getTraversalType();

                    if(type == WmiTraversableView.ATOMIC_TRAVERSAL) {

                        // implicit view: traversal only through one navigation direction
                        updatePosition(nextView, direction < 0 ? -1 : 0);
                        success = true;
                        return success;
                    }
                }

                // Moving right, the search point stays at the top-left corner (0,0); moving left
                // it is the bottom-right corner of nextView, so the nearest content on the
                // entering side is chosen.
                if(direction < 0){
                    pt = new Point(((WmiPositionedView)nextView).getWidth(), ((WmiPositionedView)nextView).getHeight());
                }

                child = ((WmiPositionedView)nextView).getViewForNavigation(direction > 0 ? WmiPositionedView.LOCATION_START : WmiPositionedView.LOCATION_END, pt);

                if(WmiViewUtil.isTraversableView(child)){
                    WmiTraversableView traverse = (WmiTraversableView)child;
                    int type = traverse.getTraversalType();

                    // Entering a child rightward uses offset 0 when bit 2 is set, and entering
                    // leftward uses offset -1 when bit 4 is set.
                    if((direction == 1) && ((type & WmiTraversableView.LEFT_TRAVERSAL_BOUNDARY) != 0)){
                        updatePosition(child, 0);
                        success = true;
                    }
                    else if((direction == -1) && ((type & WmiTraversableView.RIGHT_TRAVERSAL_BOUNDARY) != 0)){
                        updatePosition(child, -1);
                        success = true;
                    }
                    else if(type == WmiTraversableView.ATOMIC_TRAVERSAL) {

                        updatePosition(child, 0);
                        success = true;
                    }

                    if(success){
                        break;
                    }
                }

                // Run to the next parent
                if(child == null){
                    Point base = WmiViewUtil.getAbsoluteOffset((WmiPositionedView)nextView);
                    // pt is local to nextView, so adding its absolute origin gives the absolute x
                    // that setNearest expects.
                    setNearest((WmiPositionedView)nextView, pt.x + base.x);
                    success = true;
                    break;

                }

                nextView = child;
            }
        }

        return success;
    }

    /**
     * Moves the current position to the beginning of the current paragraph (e.g.,
     * the beginning of the line).
     */
    public void moveToParagraphStart() {
        // move to the first index of the paragraph view
        parentInlineView = (WmiInlineView)parentRowView.getChild(0);
        // Requires a row whose first child is an inline view with at least one child.
        reference = parentInlineView.getChild(0);
        rowIndex = 0;
        offset = 0;
        text = null;
        lineOffset = -1;
    }

    /**
     * Selects the range between two offsets within the current line.
     *
     * @param from the previous offset position
     * @param to the new offset position.
     */
    public void select(int from, int to) throws WmiNoReadAccessException {
        updateOffset(from);

        // Restore the path to the view we just selected.
        WmiViewPath lowerBound = new WmiViewPath(reference);
        lowerBound.push(this.offset);

        // Update to our current position.
        updateOffset(to);

        WmiViewPath upperBound = new WmiViewPath(reference);
        upperBound.push(this.offset);

        WmiMathDocumentView docView = reference.getDocumentView();
        WmiViewFactory factory = null;

        if(docView != null) {
            factory = docView.getViewFactory();
        }

        if(factory != null) {
            // Draw the selection.
            factory.createSelection(lowerBound, upperBound);

        }

        /*
         * If the selection width is 1 or less, then we had an empty selection,
         * (the two offsets were the same) so null the selection out, and put
         * the caret in the place where that empty selection was.
         */
        if (docView == null) {
            return;
        }
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
        try {
            // The selection and its painter are read under the document read lock, which the
            // finally block always releases.
            WmiModelLock.readLock(docModel, true);
            WmiSelection selection = docView.getSelection();
            WmiHighlightPainter painter = selection.getSelectionHighlighter();

            if (painter != null) {
                Rectangle bounds = painter.getBounds();
                // A highlight no more than one pixel wide is treated as an empty selection.
                if ((bounds == null) || (bounds.width <= 1) ) {
                    docView.setSelection(null);

                    // Set the rectangular marker...
                    ((WmiPositionedView)reference).setPositionMarker(this.offset);
                }
            }
        }
        finally {
            WmiModelLock.readUnlock(docModel);
        }
    }

    /**
     * Selects a block of content represented by the specified view.
     *
     * @param view the view that we are navigating to.
     */
    public void select(WmiView view) throws WmiNoReadAccessException {
        reference = view;
        // Offset -1 marks a whole-view selection rather than a caret position.
        offset = -1;

        WmiMathDocumentView docView = view.getDocumentView();
        WmiViewFactory factory = docView.getViewFactory();
        WmiSelectionBuilder builder = factory.getSelectionBuilder();

        builder.selectModel(view.getModel());
    }

    public void moveToParagraphEnd() throws WmiNoReadAccessException {
        // Requires a row. If the last child is not an inline view, getText yields an empty string
        // and updateOffset leaves the position unchanged.
        rowIndex = parentRowView.getChildCount() - 1;
        WmiView inline = parentRowView.getChild(rowIndex);

        if(inline instanceof WmiInlineView){
            parentInlineView = (WmiInlineView)inline;
        }
        else{
            parentInlineView = null;
        }

        text = null;
        String rowText = getText();
        updateOffset(rowText.length());
    }

    /**
     * Updates the current document caret to the proper location.  Unless
     * this is a selection command, the current selection is cleared.
     *
     * <strong>Note:</strong> A read lock on the document may be required
     * before calling this method.
     */
    public void updateMarker(){
        WmiMathDocumentView docView = reference.getDocumentView();

        /*
         * A selection command updates the selection; otherwise any existing
         * selection is cleared.
         */
        if (selectionCommand) {
        	updateSelection();
		}
        else if(docView != null && docView.getSelection() != null) {
            docView.setSelection(null);

            // NOTE: If you call set selection(null) you must call a repaint(), if not
            // then the selection might not be drawn correctly
  	            
            docView.repaint();
        }

        /*
         * Deep-search for a view to mark up.  The current view offset should
         * always be valid.  However, since we are navigating to totally random
         * views (e.g., via mouse clicks), we may have a WmiCompositeView in
         * the offset lookup rather than a WmiTraversableView.  Keep searching
         * down the tree until we find the lowest level view that matches.
         */
        WmiPositionMarker marker = null;
        boolean resolved = false;

        //resolve the position marker's view
        while (!resolved) {
            if (WmiViewUtil.isTraversableView(reference)) {
                ((WmiPositionedView)reference).setPositionMarker(offset);
                resolved = true;
            }
            else if (reference instanceof WmiResizableContainerView) {
                ((WmiResizableContainerView)reference).setPositionMarker(offset);
                resolved = true;
            }
            else if (reference instanceof WmiCompositeView) {
                // Offset 0 descends into the first child and any other offset into the last child;
                // the offset itself is kept and applied to the view found at the bottom.
                WmiCompositeView comp = (WmiCompositeView)reference;
                int size = comp.getChildCount();
                if (size > 0) {
                    if (offset == 0) {
                        reference = comp.getChild(0);
                    }
                    else {
                        reference = comp.getChild(size - 1);
                    }
                }
                else {
                    // An empty composite cannot be resolved further, so the loop stops with the
                    // marker unset.
                    break;
                }
            }
            else
                break;
        }

        if (!resolved && reference instanceof WmiPositionedView) {
            ((WmiPositionedView)reference).setPositionMarker(offset);
        	if (docView != null)
        		marker = docView.getPositionMarker();
		}

        //show and scroll visible if appropriate
		if (docView != null) {
			marker = docView.getPositionMarker();
		}

		// The marker is shown and scrolled only when a traversable or resizable container took it;
		// the positioned-view fallback above sets the marker without showing it.
		if (marker != null && resolved) {
		    marker.show();
		    marker.scrollVisible();
		}
    }

	private void updateSelection() {
	     WmiMathDocumentView docView = reference.getDocumentView();
        // Without a document view no selection is updated.
        if (docView != null){
	        WmiViewFactory factory = docView.getViewFactory();
	        factory.updateSelection(reference, offset);
	    }		
		
	}
    public boolean viewRepeatable() {
        boolean ret = false;
        // A null or non-traversable reference counts as not repeatable.
        if (reference != null) {
            if (WmiViewUtil.isTraversableView(reference)) {
                if (((WmiTraversableView)reference).isRepeatable()) {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
