package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for querying items about paths of boxes through the layout tree.
 * 
 */
public class BoxUtils {	
	
	/**
	 * Given two boxes determine which candidate box is first.  This
	 * function is useful in selection maintenance when you have a search
	 * result and a selection representing a selected range and you want
	 * to be able to determine which are first in the linear boxes.
	 *
	 * @param mainRoot The root box containing possible candidates
	 * @param c1 The first box to test
	 * @param c2 The second box to test
	 * @returns The box, c1 or c2, that comes first.
	 */
	
	static public LayoutBox whichIsFirstBox(LayoutBox mainRoot, LayoutBox c1, LayoutBox c2) {
		// Ties, including c1 == c2, resolve to c1.
		LayoutBox returnBox = c1;
		// findPathToBox lists only the ancestors of a box, not the box itself.
		List pone = findPathToBox(mainRoot, c1);
		List ptwo = findPathToBox(mainRoot, c2);
		// Append each box so the entry after the common ancestor names the branch it lies in.
		pone.add(c1);
		ptwo.add(c2);
		
		LayoutBox common = (LayoutBox) BoxUtils.findFirstCommonElement(pone, ptwo);		
		
		// An index stays -1 when its box is the common element itself, for example when c1 is an
		// ancestor of c2. That box then sorts first.
		int oneidx = -1, twoidx = -1;
		
		// Find the position on the common linear path where the top box
		// is first located.
		for (int i = 0; i < pone.size(); i++) {
			if (pone.get(i) == common && i+1 < pone.size()) {
				oneidx = common.indexOf( (LayoutBox) pone.get(i+1));
				break;
			}		
		}
		
		for (int i = 0; i < ptwo.size(); i++) {
			if (ptwo.get(i) == common && i+1 < ptwo.size()) {
				twoidx = common.indexOf( (LayoutBox) ptwo.get(i+1));
				break;
			}		
		}
		
		SelectionData sd = common.getSelectionData();
		
		// It is possible that this box holds more than one branch.  So if there's
		// a selection data that can tell us the actual position, then lookup
		// that information before proceeding.
		if ( sd != null && !(common instanceof LineBreakLayoutBox) ) {
			int sdidx = sd.getTraversalArrayIndex(oneidx, 1);
			int tdidx = sd.getTraversalArrayIndex(twoidx, 1);
			
			oneidx = (oneidx == sdidx) ? oneidx : sdidx;
			twoidx = (twoidx == tdidx) ? twoidx : tdidx;
		}
		
		if (oneidx <= twoidx) {
			returnBox = c1;
		} else {
			returnBox = c2;
		}
		
		return returnBox;
	}
	
	public static BoxIterator getBoxIterator( LayoutBox targBox ) {
		return new BoxIterator(targBox);
	}
	
	/**
	 * This function will tell whether a particular box lies between two
	 * linear leaves in a tree.
	 * @param rootOfTree Root of the layout tree to search.
	 * @param test The box to test for between.
	 * @param start The first bounding box.
	 * @param finish The second bounding box.
	 * @returns True if test lies between start and finish on a linear traversal.
	 */
	public static boolean isBetween(LayoutBox rootOfTree, LayoutBox test,
				LayoutBox start, LayoutBox finish) {
		// Compares index paths lexicographically. With start [1,2], target [1,3] is after it, and
		// a prefix such as [1] also passes. Ancestors and descendants of a bound therefore count
		// as between.
		boolean result = true;
		int curPos = 0;
		
		// Quick check for bounds.
		if (test == start || test == finish) {
			return true;
		}
		
		int [] pathToStart = getBoxPath(rootOfTree, start);
		int [] pathToTarget = getBoxPath(rootOfTree, test);
		int [] pathToFinish = getBoxPath(rootOfTree, finish);
		
		for (int i = 0; i < pathToTarget.length; i++) {
			if (! result) {
				break;
			}
			curPos = pathToTarget[i];
			
			// If we have exhausted the path from the start position then
			// this box is consider to be within the path.
			if (i < pathToStart.length) {
				// A strictly larger index settles the comparison. An equal index moves on to the
				// next level, and a smaller one ends the loop with false.
				result = curPos > pathToStart[i];
				if (result) {
					break;
				}
				result = curPos >= pathToStart[i];
			}
		}
		
		// Runs only if the start check passed. It mirrors that check against finish.
		for (int i = 0; i < pathToTarget.length; i++) {
			if (! result) {
				break;
			}
			curPos = pathToTarget[i];
			
			// If we have exhausted the path from the finish position then
			// this box is consider to be within the path.
			if (i < pathToFinish.length) {
				result = curPos < pathToFinish[i];
				if (result) {
					break;
				}
				result = curPos <= pathToFinish[i];
			}
		}
		 
		return result;
	}
	
	/**
	 * Helper function merely walks the path to box and looks for the parent.
	 * There should only be one parent efficiency is not a major concern.
	 * @param rootBox The root of the tree to search.
	 * @param target Box to find the parent of.
	 * @returns The parent of the target.
	 */
	public static LayoutBox findParent(LayoutBox rootBox , LayoutBox target) {
		// The ancestor path ends with the direct parent. When target is rootBox, rootBox itself is
		// returned.
		LayoutBox parent = null;
		List path = findPathToBox(rootBox, target);
		if (path != null) {
			parent = (LayoutBox) path.get(path.size() - 1);
		}
		return parent;
	}
	
	/**
	 * Records every visited box in visiting order.
	 */
	public static class BuildPath implements BoxWalkOperation {
		List path;
		public BuildPath() {
			path = new LinkedList();
		}
		
		public void visited(LayoutBox visited) {
			path.add(visited);
		}
		
		public List getPath() {
			return path;
		}
	}
	
	/**
	 * Builds the path while also collecting the distinct dags of the
	 * visited boxes into the given list.
	 */
	public static class CollectDags extends BuildPath {
		private List daglist;
		
		public CollectDags(List dl) {
			super();
			daglist = dl;
		}
		
		public void visited(LayoutBox visited) {
			super.visited(visited);
		
			// contains uses equals, so each dag is kept once even if several boxes share it.
			if ( ! daglist.contains(visited.getDag())) {
				daglist.add(visited.getDag());
			}
		}
		
		public List getDags() {
			return daglist;
		}
		
	}

	/**
	 * Finds the path of LayoutBoxes to the target start at the rootBox
	 * @param rootBox The starting box.
	 * @param target The box to find.
	 * @returns List of LayoutBoxes containing the path.
	 */
	public static List findPathToBox(LayoutBox rootBox , LayoutBox target, List dags) {		
		// The caller's list is filled in place.
		CollectDags m = new CollectDags(dags);
		walkPath(rootBox, target, m);
		return m.getPath();	
	}
	
	public static List findPathToBox(LayoutBox rootBox , LayoutBox target) {		
		BuildPath m = new BuildPath();
		walkPath(rootBox, target, m);
		return m.getPath();
	}
	
	/**
	 * Turn path to box into an array of indexes
	 * @param rootBox The root of the LayoutBox tree.
	 * @param target The target to find the path for.
	 * @returns Array of integers containing the indexes.
	 */
	public static int [] getBoxPath(LayoutBox rootBox , LayoutBox target) {
		// Yields child indexes from the root down, with the root excluded. For example, the second
		// child of the root's first child gives [0, 1].
		List pathlist = findPathToBox(rootBox, target);
		pathlist.add(target);
		
		// One slot per box below the root.
		int [] path = new int[pathlist.size() - 1];
		
		LayoutBox currentParent = rootBox;
		
		Iterator pathit = pathlist.iterator();
		
		// Get rid of the root of the tree.
		if (pathit.hasNext()) {pathit.next();};
		
		int i = 0;
		
		while (pathit.hasNext()) {
			LayoutBox box = (LayoutBox) pathit.next();
			path[i] = currentParent.indexOf(box);
			currentParent = box;
			i++;
		}
		return path;
	}
	
	/**
	 * From a box path locate and return the linear box that matches
	 * the path.
	 * @param renderer The root item of the tree.
	 * @param indexArray The path to traverse the tree following the path.
	 * @return Returns Linear box corresponding to the path.
	 */
	public static LayoutBox getBoxFromPath(LayoutBox renderer,
			int[] indexArray) throws IndexOutOfBoundsException {
		
		// An empty path returns renderer itself.
		LayoutBox currentBox = renderer;
		
		for (int i = 0; i < indexArray.length; i++) {			
			currentBox = currentBox.getChild(indexArray[i]);
			// A null child, as for an index past the end, is raised as IndexOutOfBoundsException
			// naming the step and index.
			if (currentBox == null) {
				throw new IndexOutOfBoundsException("Path want wrong at step " + i + " index " + indexArray[i]);
				
			}
		}	
		return currentBox;
	}
	
	/**
	 * This is a depth first walk trying to find the box
	 * @param search The node to begin searching.
	 * @param target The target box.
	 * @returns True if the target box was found in depth.
	 */
	public static boolean containsBoxInDepth(LayoutBox search,
			LayoutBox target) {
		
		// A null search finds nothing unless target is also null.
		boolean result = false;
		
		if (search == target) {
			return true;
		} else if (search != null) {
			for (int i = 0; i < search.numChildren() && !result; i++) {
				LayoutBox child = search.getChild(i);
				if (child == target) {
					return true;
				}
				result = containsBoxInDepth(child, target);
				if (result) {
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Simple walk of one tree searching for the target.  Makes a call
	 * back as it visits each layout box.  The call back takes place
	 * on the way in the search also known as a preorder walk.
	 * @param operand The current operand being searched.
	 * @param target The target being looking for.
	 * @param meth The call back objec to send visited boxes to.
	 */
	public static void walkPath(LayoutBox operand, LayoutBox target,
			BoxWalkOperation meth) {				
		// operand must be non-null. Each step descends into the first child whose subtree holds
		// target. The walk stops before visiting target, or after the root if target is not below
		// it.
		LayoutBox newOperand = null;
		
		while (true) {
			newOperand = null;
			meth.visited(operand);
			for (int i = 0; i < operand.numChildren(); i++) {
				LayoutBox child = operand.getChild(i);
				if (child == target || 
						containsBoxInDepth(child, target)) {
					newOperand = child;
					break;
				}
			}
			
			// newOperand is null when no child holds target. containsBoxInDepth(null, target) is
			// then false, so the walk ends.
			if (newOperand == target || ! containsBoxInDepth(newOperand, target)) {				
				break;
			} else {
				operand = newOperand;
			}
		}
	}
	
	
	/**
	 * Callback invoked for each box visited along a path.
	 */
	public interface BoxWalkOperation {
		public void visited(LayoutBox visited);
	}
	
	public static LayoutBox findCommonParent(LayoutBox tree, LayoutBox left,
			LayoutBox right) {		
		List pathOne = findPathToBox(tree, left);
		List pathTwo = findPathToBox(tree, right);
		LayoutBox common = (LayoutBox) findFirstCommonElement(pathOne, pathTwo);
		return common;
	}
	
	/**
	 * Returns the last element of the prefix shared by both lists.
	 **/
	public static Object findFirstCommonElement(List one, List two) {
		// Compares by identity and stops at the first mismatch or at the end of the shorter list.
		// [r,a,b] and [r,a,c] give a; null when the first entries differ or a list is empty.
		Object parent = null;
		Object test = null;
		Object other = null;
		int pos = one.size();
		int pts = two.size();
		
		
		int end = Math.max(pos, pts);
		
		for (int i = 0; i < end; i++) {
			if (i < pos && i < pts) {
				test = one.get(i);
				other = two.get(i);
				
				if (test == other) {
					parent = test;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		
		return parent;
	}
	
	
	

	/**
	 * Iterates the direct children of startAt, starting at index 0.
	 */
	public static class BoxIterator implements Iterator {
		private LayoutBox targBox;
		private int position = 0;
		private SelectionData sd = null;
		private LayoutBox lastBox;
		
		public BoxIterator(LayoutBox startAt) {
			targBox = startAt;
			sd = targBox.getSelectionData();
			position = 0;
		}
		
		/**
		 * Returns the next LayoutBox in the iteration direction
		 * 
		 */
		public Object next() {
			return forward();
		}
			
		/**
		 * Whether there are more child boxes ahead.
		 * @returns true if there are more boxes to iterate.
		 */
		public boolean hasNext() {	
			return isBoxForward();
		}
		
		/**
		 * Unsupported operation for iterator.
		 */
		public void remove() {
			throw new UnsupportedOperationException("BoxIterator cannot remove layout boxes");
		}
		
		/**
		 * gets the next place in the list
		 * @returns LayoutBox for the next element.
		 */
		public LayoutBox forward() {
			// position advances after the read.
			return targBox.getChild(position++);
		}
		
		public LayoutBox backward() {
			return targBox.getChild(--position);
		}
		
		public boolean isBoxForward() {
			if (position < targBox.numChildren()) {
				return true; 
			}
			return false;
		}
		
		public boolean isBoxBehind() {
			if (position > 0) {
				return true;
			}
			return false;
		}
		
	}	
}
