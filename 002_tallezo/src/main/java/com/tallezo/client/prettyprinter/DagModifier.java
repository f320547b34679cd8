package com.tallezo.client.prettyprinter;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionDagBuilder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * DagModifier class
 *
 */
public class DagModifier
{  
	
	/**
	 * Returns the entry just above targetChild on the path from rootDag, matched by identity.
	 * Returns null when targetChild is rootDag itself or is not in its subtree, because the path
	 * then holds only rootDag.
	 */
	public static Dag seekDagParent(Dag rootDag, Dag targetChild){
		List dags = new LinkedList();
		Dag parent = null;
		
		dags = getDagPath(rootDag, targetChild, dags);
		parent = (dags.size() > 1 ? (Dag)dags.get(dags.size() - 2) : null);
		
		return parent;
	}

	/**
	 * If Argument rootDag contains the Argument targetDag, appends the path from
	 * the root element down to the target
	 * @param rootDag
	 * @param targetDag
	 * @param resultDags
	 * @return List of all elements in the path from the root to the target
	 * dag, in top - down order leading to the target
	 */
	public static List getDagPath(Dag rootDag, Dag targetDag, List resultDags){
		// rootDag is appended even when it does not hold targetDag. The list is changed in place
		// and the same list is returned.
		resultDags.add(rootDag);
		Dag child;
		for( int i = 0; i < rootDag.getLength(); i++ ){
			child = rootDag.getChild(i);
			// Only branches that hold targetDag (or are it) are entered, so each level adds at
			// most one entry once the target has been reached.
			if( containsDagInDepth(child, targetDag) ){
				resultDags = getDagPath(child, targetDag, resultDags);
				if( resultDags.get(resultDags.size()-1) == targetDag) return resultDags;
			}
		}
		return resultDags;
	}
	
	public static Dag modify(LayoutBox root, LayoutBox target, String newDagString, int kernelid){
		return modify(root, target, newDagString, kernelid, MapleNumbers.MRF_MapleEvaluateTextToDotm);
	}
	
	public static Dag modify(LayoutBox root, LayoutBox target, String newDagString, int kernelid, int how){
		// The copy is taken before any step runs, so every failure below returns an untouched
		// tree.
		Dag backupDag = root.getIdealLayoutBox().getDag().copy();
		try{
			List dagPath = new LinkedList();
			Dag changeDag = null;
			if(target instanceof LineBreakLayoutBox.LineBrokenRow){
				List targets = new LinkedList();
				targets.add(target);
				// Line-broken rows go through the multi-target form. It does its own
				// getIdealLayoutBox call, so root is still the caller's box here.
				changeDag = DagModifier.modify(root, targets, newDagString, kernelid);
				return changeDag;
			}
			root = root.getIdealLayoutBox();
			ModificationTargets mt = new ModificationTargets();
			List path = BoxUtils.findPathToBox(root, target, dagPath);
			// Read before the path is cleaned and consumed. An empty path throws here and ends in
			// the backup.
			Dag rootDag = (Dag)dagPath.get(0);
			
			// The order of the steps that follow matters. Each step expects the one before it to
			// have run: prune, expand ancestor arrays, append the target, fill holes, drop
			// non-children, dedupe, and finally clone, which empties dagPath.
			DagModifier.cleanNonMembers(dagPath);
			dagPath = DagModifier.modifyDagsForAncestorArrays(dagPath, root, path, target, mt );
			
			//deposit the last value onto the path - won't be there, since we were looking for
			// a box with this Dag
			if( !dagPath.get(dagPath.size() - 1).equals(target.getDag()) ) dagPath.add(target.getDag());
			DagModifier.fillInHoles(dagPath);
			//sometimes we pick up more than we need - this
			// ensures that we only have the Dags that we need
			DagModifier.removeExtras(dagPath);
			//sometimes we get adjacent doubles
			dagPath = DagModifier.deduplicate(dagPath);
			
			//dagPath elements must be passed as a reference, not a value
			changeDag = DagModifier.cloneDagPathElements(rootDag, dagPath, mt, new java.util.HashMap(), null, -1);
			
			// A null or empty string skips evaluation and yields a fresh "%?" name Dag.
			Dag resultDag = DagModifier.commandToDag(newDagString, kernelid, how);
			mt.targetDag = resultDag;
			
			if( DagUtil.isSum(mt.singleModParentDag) && DagUtil.isOne(target.getDag()) ){
				// Walks the sum's children from the end in (term, scale) pairs, two indexes per
				// pass. With length 4 it checks (2,3), then (0,1). The first pair where both are
				// one gives the term's index.
				for( int i = mt.singleModParentDag.getLength() - 1; i > 0; i-- ){
					Dag scale = mt.singleModParentDag.getChild(i);
					Dag term = mt.singleModParentDag.getChild(--i);
					if( DagUtil.isOne( term ) && DagUtil.isOne( scale ) ){
						mt.singleModLocationIndex = i;
						break;
					}
				}
			}
			
			//sometimes we get wrapped in a DoubleQuote...
			if( mt.targetDag != null && mt.targetDag.getType() == MapleNumbers.EXPSEQ_CASE && mt.targetDag.getLength() == 1) mt.targetDag = mt.targetDag.getChild(0);
			if(mt.targetDag != null && mt.singleModParentDag != null && changeDag != null){
				// An index still at -1 (never found) is taken as 0.
				mt.singleModLocationIndex = (mt.singleModLocationIndex < 0 ? 0 : mt.singleModLocationIndex);
				// singleModParentDag was set to a copy() made during cloning, so this edits the
				// tree returned in changeDag, not root's own Dag.
				mt.singleModParentDag.setChild( mt.singleModLocationIndex, mt.targetDag);
			}
			
			return changeDag;
			
		}catch(UnsupportedOperationException uoe){
		}catch(Exception e){
		}
		// Any exception leaves the caller with the pre-modification copy, not an error.
		return backupDag;
	}
	/**
	 * Drops the entry after position i when it is not a direct child, by identity, of the entry at
	 * i.
	 */
	private static void removeExtras(List dagPath){
		for( int i = 0; i < dagPath.size(); i++){
			if( i < dagPath.size() - 1){
				Dag p = (Dag)dagPath.get(i);
				Dag c = (Dag)dagPath.get(i+1);
				if( !DagModifier.dagContains( p, c ) ){
					dagPath.remove(i+1);
					i--;
				}
			}
		}
	}
	/**
	 * Where the next entry sits deeper than one level below the current one, the nodes in between
	 * are inserted. The loop then walks through those inserted nodes as well.
	 */
	private static void fillInHoles(List dagPath){
		for( int i = 0; i < dagPath.size(); i++ ){
			Dag parent = (Dag)dagPath.get(i);
			if(i+1 >= dagPath.size()) break;
			Dag child = (Dag)dagPath.get(i+1);
			if( !DagModifier.dagContains( parent, child ) && DagModifier.searchForDag( parent, child ) ){
				DagModifier.fillHole(dagPath, i, parent, child);
			}
		}
	}
	/**
	 * Inserts the nodes that lead from parent towards child right after pathStep, in top-down
	 * order. Expects child to be in parent's subtree.
	 */
	private static void fillHole(List path, int pathStep, Dag parent, Dag child){
		for(int i = 0; i < parent.getLength(); i++ ){
			Dag kid = parent.getChild(i);
			if(DagModifier.dagContains(kid, child)){
				path.add(pathStep+1, kid);
				break;
			}else if(DagModifier.searchForDag(kid, child)){
				path.add(pathStep+1, kid);
				pathStep++;
				parent = kid;
			}
		}
	}
	/**
	 * Removes adjacent entries that are the same instance. The list is changed in place and
	 * returned.
	 */
	public static List deduplicate(List list){
		for( int i = 0; i < list.size() - 1; i++ ){
			if( list.get(i) == list.get(i+1) ){ list.remove(i+1); i--; } //get rid of adjacent duplicates
		}
		return list;
	}
	private static void cleanNonMembers(List dagPath){
		Dag rootTestDag = (Dag)dagPath.get(0);
		Dag testDag;
		// Runs backwards so removals do not shift entries still to be checked. Entries 0 and 1 are
		// never removed.
		for(int k = dagPath.size() - 1; k > 1; k--){
			testDag = (Dag)dagPath.get(k);
			if( !DagModifier.searchForDag(rootTestDag, testDag) ){
				dagPath.remove(k);
			}
		}
	}
	/**
	 * Identity search over the whole subtree. parent itself counts as a match.
	 */
	private static boolean searchForDag(Dag parent, Dag target){
		boolean found = false;
		found = DagModifier.searchForDag(parent, target, found);
		return found;
	}
	/**
	 * Direct children only, compared by identity.
	 */
	private static boolean dagContains(Dag parent, Dag child){
		boolean isPresent = false;
		for(int i = 0; i < parent.getLength() && isPresent == false; i++){
			if(parent.getChild(i) == child) isPresent = true;
		}
		return isPresent;
	}
	private static boolean searchForDag(Dag parent, Dag target, boolean found){
		if( parent == target ){
			found = true;
		}else if( parent.getLength() > 0){
			for( int i = 0; i < parent.getLength(); i++){
				found = searchForDag(parent.getChild(i), target, found);
				if(found == true) return found;
			}
		}
		return found;
	}
	/**
	 * Modify the dag using the LayoutBoxes passed as
	 * references. Returns a new, modified dag
	 * @param root 
	 * @param targets
	 * @param newDagString
	 * @param kernelid
	 * @return Dag - the modified dag, or null if the targets do not share a parent
	 */
	public static Dag modify(LayoutBox root, List targets, String newDagString, int kernelid){
		return modify(root, targets, newDagString, kernelid, MapleNumbers.MRF_MapleEvaluateTextToDotm);
	}
	/**
	 * Unlike the single-target form, exceptions are not caught here.
	 */
	public static Dag modify(LayoutBox root, List targets, String newDagString, int kernelid, int how){
		root = root.getIdealLayoutBox();
		Dag rootDag = root.getDag();
		// Every target's path is cloned into this evolving tree. cloneToOriginal is shared across
		// targets so that later paths can pass through clones made by earlier ones.
		Dag changeDag = rootDag;
		MultiModificationTargets mt = new MultiModificationTargets();
		// dagTargets is built from the expanded list, so both lists stay index-aligned.
		targets = SelectionDagBuilder.expandLineBroken(targets, root);
		List dagTargets = new LinkedList();
		Dag addDag = null;
		LayoutBox box = null;
		for( int i = 0; i < targets.size(); i++ ){
			box = (LayoutBox)targets.get(i);
			addDag = box.getDag();
			dagTargets.add(addDag);
			box = null;
			addDag = null;
		}
		Dag curDag = null;
		LayoutBox curBox = null;
		List dags = null;
		java.util.HashMap cloneToOriginal = new java.util.HashMap();
		for( int i = 0; i < dagTargets.size(); i++){
			//skip target boxes that have no dag
			if( (curDag = (Dag)dagTargets.get(i)) != null){
				curBox = (LayoutBox)targets.get(i);
				dags = new LinkedList();
				List path = BoxUtils.findPathToBox(root, curBox, dags);
				path.add(curBox);
				dags.add(curBox.getDag());
				dags = DagModifier.modifyDagsForAncestorArrays(dags, root, path, curBox, mt);
				//dagPath elements must be passed as a reference, not a value
				changeDag = DagModifier.cloneDagPathElements(changeDag, dags, mt, cloneToOriginal, dagTargets, i );
			}
		}
		Dag resultDag = DagModifier.commandToDag(newDagString, kernelid, how);
		
		// When every root child is selected, the evaluated result replaces the whole tree.
		if( DagModifier.isTotalSelection(root, targets) ){
			changeDag = resultDag;
		}else if( !DagModifier.confirmSharedParent(changeDag, mt.singleModParentDag, dagTargets) ){
			changeDag = null;
		}else if(resultDag != null  && mt.singleModParentDag != null && mt.startIndex > -1){
			// endIndex is never below startIndex. For example, start 2 and end 0 becomes a range
			// of 2..2.
			mt.endIndex = (mt.startIndex > mt.endIndex ? mt.startIndex : mt.endIndex);
			mt.singleModParentDag.replaceChildren( mt.startIndex, mt.endIndex, resultDag);
		}
		
		return changeDag;
	}
	/**
	 * True only when items holds exactly root's children, as the same instances and in the same
	 * order. With no children and an empty list it is true.
	 */
	private static boolean isTotalSelection(LayoutBox root, List items){
		
		boolean result = true;
		
		if(root.numChildren() == items.size()){
			for(int i = 0; i < root.numChildren(); i++){
				if(root.getChild(i) != items.get(i)){
					result = false;
					break;
				}
			}
		}else{ result = false;}
		
		return result;
	}
	/**
	 * AncestorArrayLayoutBoxes break the one-to-one correspondence between the
	 * layout path and the dag path. This walks the layout path and, for each
	 * AncestorArrayLayoutBox, follows its ancestor path through the dags to
	 * build a complete dag path. Otherwise the given path is returned, with
	 * holes filled in if it is not clean.
	 * @param dags
	 * @param root
	 * @param layoutPath
	 * @param targetBox
	 * @param mt
	 * @return the dag path
	 */
	private static List modifyDagsForAncestorArrays(List dags, LayoutBox root, List layoutPath, LayoutBox targetBox, ModificationTargets mt ){
		List newDags = new LinkedList();
		// The rebuild happens only when some layout boxes have no matching dag, or when the dag
		// path holds nulls.
		if( layoutPath.size() > dags.size() || containsNulls(dags)){
			LayoutBox box;
			for( int i = 0; i < layoutPath.size(); i++ ){
				box = (LayoutBox)layoutPath.get(i);
				if( box instanceof AncestorArrayLayoutBox ){
					int[]apath = box.getAncestorPath();
					
					//reset the additionPoint for each instance of AncestorArrayLayoutBox
					Dag additionPoint = null;
					
					//find the nearest box at or above this one in the layout path that has a dag
					for( int k = i; k >= 0 && additionPoint == null; k-- ){
						additionPoint = ((LayoutBox)layoutPath.get(k)).getDag();
					}
					
					//build the dag branch
					for( int j = 0; j < apath.length; j++){
						if(additionPoint != null){
							// Each entry of the ancestor path is a child index applied one level
							// further down.
							Dag ancestorDag = additionPoint.getChild(apath[j]);
							if(ancestorDag == newDags.get(newDags.size()-1)) break;
							newDags.add(ancestorDag);
							additionPoint = ancestorDag;
							// When the last step lands on the target's dag, its child index
							// becomes the modification location.
							if(j == apath.length-1 && targetBox.getDag() == newDags.get(newDags.size() - 1)){
								mt.singleModLocationIndex = apath[j];
							}
						}
					}
				}else{
					Dag dag = null;
					//the dag path may be shorter than the layout path
					if( dags.size() > 0 ) dag = (Dag)dags.remove(0);
					if(dag != null && ((newDags.size() == 0) || dag != newDags.get(newDags.size()-1))) 
						newDags.add(dag);
				}
			}
		}else{
			// A clean path is returned as the same list, not a copy.
			if( DagModifier.isDagPathClean(dags)) newDags = dags;
			else newDags = DagModifier.fillInPath(dags);
		}
		return newDags;
	}
	private static List fillInPath(List dagPath){
		/*
		 * If the path has holes in it, walk down from the root and add the
		 * children that lead in depth to each next element of the path
		 */
		List cleanList = new LinkedList();
		Dag root;
		if( dagPath.size() > 0 ){
			root = (Dag)dagPath.get(0);
			Dag testDag = root;
			Dag currentTargetDag;
			for( int i = 1; i < dagPath.size(); i++ ){
				boolean childSeen = false;
				currentTargetDag = (Dag)dagPath.get(i);
				childSeen = scanForChild(testDag, currentTargetDag);
				cleanList.add(testDag);
				if(childSeen == false){
					for(int j = 0; j < testDag.getLength(); j++){
						if(scanForChildInDepth(testDag.getChild(j), currentTargetDag)){
							testDag = testDag.getChild(j);
							cleanList.add(testDag);
							j = -1;
						}
					}
				}else{
					testDag = currentTargetDag;
				}
			}
		}
		// The last entry is always appended, even if it was already added.
		cleanList.add(dagPath.get(dagPath.size() - 1));
		return cleanList;
	}
	private static boolean scanForChild(Dag potentialParent, Dag target){
		boolean childSeen = false;
		for(int j = 0; j < potentialParent.getLength(); j++){
			if(potentialParent.getChild(j) == target){
				childSeen = true;
				break;
			}
		}
		return childSeen;
	}
	/**
	 * Unlike searchForDag, potentialParent itself does not count as a match.
	 */
	private static boolean scanForChildInDepth(Dag potentialParent, Dag target){
		boolean childSeen = false;
		for(int j = 0; j < potentialParent.getLength(); j++){
			Dag child = potentialParent.getChild(j);
			if(child == target) childSeen = true;
			if(childSeen == false && child.getLength() > 0){
				childSeen = scanForChildInDepth(child, target);
			}
			if(childSeen == true) break;
		}
		return childSeen;
	}
	/**
	 * True when each entry is a direct child of the entry before it. Empty and single-entry paths
	 * are clean.
	 */
	public static boolean isDagPathClean(List dagPath){
		boolean pathIsClean = true;
		if(dagPath.size() > 0){
			Dag root = (Dag)dagPath.get(0);
			Dag testDag = root;
			Dag currentTargetDag;
			for( int i = 1; i < dagPath.size(); i++ ){
				boolean childSeen = false;
				currentTargetDag = (Dag)dagPath.get(i);
				childSeen = scanForChild(testDag, currentTargetDag);
				testDag = (childSeen ? currentTargetDag : testDag);
				if( childSeen == false ){
					pathIsClean = false;
					break;
				}
			}
		}
		return pathIsClean;
	}
	private static boolean containsNulls(List path){
		for(int i = 0; i < path.size(); i++ ){
			if( path.get(i) == null){
				return true;
			}
		}
		return false;
	}
	/**
	 * Targets that are null, or whose parent is not found, do not fail the check.
	 */
	private static boolean confirmSharedParent(Dag root, Dag potentialParent, List dags){
		Dag check = null;
		Dag parent = null;
		for( int i = 0; i < dags.size(); i++){
			if( (check = (Dag)dags.get(i)) != null ){
				parent = seekDagParent(root, check);
				if(parent != null && parent != potentialParent){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * @param command - an lPrint string
	 * @return A fresh Dag tree evaluated from the command
	 */
	private static Dag commandToDag(String command, int kernelid){
		return DagModifier.commandToDag(command, kernelid, MapleNumbers.MRF_MapleEvaluateTextToDotm);
	}
	private static Dag commandToDag(String command, int kernelid, int how){
		Dag result = NameDagFactory.createNameDag("%?");
		if(command != null && command.length() > 0){
			ModificationListener modder = new ModificationListener(command, kernelid, how);
			modder.process();
			// Null when the evaluation produced no Dag.
			result = modder.getDagResult();
		}
		return result;
	}
	public static Dag cloneDagPathElements(Dag dag, List dagPath){
		// With an empty targets list no slot is written back. dagPath is emptied by the call.
		return cloneDagPathElements(dag, dagPath, new ModificationTargets(), new java.util.HashMap(), new LinkedList(), 0);
	}
	private static Dag cloneDagPathElements(Dag dag, List dagPath, ModificationTargets mt, java.util.HashMap cloneToOriginal, java.util.List targets, int loc){
		/*
		 * clone the Dags while descending the path and set the children
		 * of the clones on the way back up - the root clone is returned from the recursion
		 */
		Dag target = dag;
		
		while( dagPath.size() > 0){
			// The head of dagPath is expected to be dag itself. It is removed before the copy is
			// made.
			dagPath.remove(0);
			target = target.copy();
			// The key is the copy and the value is the node it was copied from, which lets line
			// 455 recognise clones.
			cloneToOriginal.put(target, dag);
			if(dagPath.size() == 0){
				mt.targetDag = target;
				if( targets != null && loc >= 0 && loc < targets.size()){
					targets.set(loc, target);
				}
			}
			// With one entry left, this copy is the direct parent of the final target.
			mt.singleModParentDag = (dagPath.size() == 1 ? target : mt.singleModParentDag);
			if( dagPath.size() > 0 ){
				Dag nextDag = (Dag)dagPath.get(0);
				for(int j = 0; j < target.getLength(); j++){
					//the child may be the next dag itself or a clone of it
					if( target.getChild(j) == nextDag || cloneToOriginal.get(target.getChild(j)) == nextDag){
						// Only the first recorded location is kept.
						if(mt.singleModLocationIndex < 0 ) mt.singleModLocationIndex = (dagPath.size() == 1 ? j : mt.singleModLocationIndex); 
						if( mt instanceof MultiModificationTargets){
							MultiModificationTargets mmt = (MultiModificationTargets)mt;
							if( dagPath.size() == 1){
								// startIndex comes from the first target reached and endIndex from
								// the latest, so together they span the selection.
								mmt.startIndex = (mmt.startIndex > -1 ? mmt.startIndex : j );
								mmt.endIndex = j;
							}
						}
						// The recursive call consumes the rest of dagPath, which ends this loop.
						target.setChild( j, cloneDagPathElements(target.getChild(j), dagPath, mt, cloneToOriginal, targets, loc) );
						break;
					}
				}
			}
		}
		return target;
	}
	/**
	 * Returns true when target is root itself.
	 */
	private static boolean containsDagInDepth(Dag root, Dag target){
		boolean answer = false;
		if( root == target){
			return true;
		}
		Dag child;
		for(int i = 0; i < root.getLength(); i++){
			child = root.getChild(i);
			answer = containsDagInDepth(child, target);
			if(answer == true){
				return true;
			}
		}
		return false;
	}
	/**
	 * Struct-ish helper container class
	 *
	 */
	private static class ModificationTargets{
		/**
		 * -1 means no location has been found yet.
		 */
		protected int singleModLocationIndex = -1;
		protected Dag singleModParentDag = null;
		protected Dag targetDag = null;
		protected Dag rootDag = null;
	}
	private static class MultiModificationTargets extends ModificationTargets{
		/**
		 * -1 means no range. endIndex starts at 0 and is raised to startIndex at line 244 when
		 * needed.
		 */
		protected int startIndex = -1;
		protected int endIndex = 0;
	}
	protected static class ModificationListener extends BlockingEvaluation{
	  String command = null;
	  String lprintedResult = null;
	  Dag dagResult = null;
	  
	  protected ModificationListener(String command, int kernelid){
		  this(command, kernelid, MapleNumbers.MRF_MapleEvaluateTextToDotm);
	  }
	  protected ModificationListener(String command, int kernelid, int how){
		  super(kernelid, null, how);
		  this.command = command;
	  }
	  
	  @Override
	  public String getCommand(){
		  return command;
	  }

	  @Override
	  public void update(){
		  // Both results stay null when the evaluation returns nothing. lPrint runs only for a
		  // non-null Dag.
		  this.dagResult = (Dag)getResult();
		  if(this.dagResult != null){
			  this.lprintedResult = DagBuilder.lPrint(this.dagResult);
		  }
	  }
	  public String getLPrintResult(){
		  return this.lprintedResult;
	  }
	  public Dag getDagResult(){
		  return this.dagResult;
	  }
	}
}
