package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiSelection;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Supports drag and drop and clipboard operations. Holds a list of
 * DataFlavors together with the data objects that represent them.
 * 
 * See java.awt.datatransfer.DataFlavor for additional details.
 * 
 */
public class WmiTransfer
	implements Transferable, ClipboardOwner {
	/**
	 * an ArrayList of DataFlavors to support, in order of precedence.
	 */
	private ArrayList flavors = null;
	/**
	 * an ArrayList of real data objects which correspond to the flavor in flavors 
	 */
	private ArrayList data = null;
	
	/**
	 * Tags whose models may not be the root of a transfer model. isValidTransferModelRoot consults
	 * this set.
	 */
	private static HashSet invalidTransferModelTags = new HashSet();
	static {
		invalidTransferModelTags.add(WmiModelTag.MATH_TABLE_ROW);
		invalidTransferModelTags.add(WmiModelTag.MATH_TABLE_ROW);
	}
	
	/**
	 * Tags for which isOwnTransferModel answers true.
	 */
	private static HashSet selfreturningTransferModelTags = new HashSet();
	
	/**
	 * Constructor
	 * No default since subclasses can vary in their content value for flavors[].
	 */
	protected WmiTransfer() {
	}
	
	/**
	 * Adds a single flavor to the list of DataFlavors which this 
	 * DataTransfer supports. 
	 * 
	 * @param flavor the DataFlavor to add
	 * @param value the object represented by the flavor.
	 */
	protected void addDataFlavor(final DataFlavor flavor, final Object value) {
		// Both lists are created and grown together, so the entry at index i in data always
		// belongs to the flavor at index i. getTransferData relies on this pairing. A flavor added
		// twice is kept twice, and lookups return the first match.
		if (this.flavors == null) {
			this.flavors = new ArrayList();
			this.data = new ArrayList();
		}
		this.flavors.add(flavor);
		this.data.add(value);
	}
	
	
	/**
	 * Creates a Transferable object for the given selection.
	 * 
	 * @param mathSelection the WmiSelection to copy
	 * @return always null
	 */
	public static WmiTransfer createTransferable(final WmiSelection mathSelection) {
		return null;
	}
	
	/**
	 * Creates a Transferable object for the given bounds marker.
	 * 
	 * @param rect the WmiBoundsMarker to copy
	 * @return always null
	 */
	public static WmiTransfer createTransferable(final WmiBoundsMarker rect) {
		return null;
	}
		
	/**
	 * An implementation of the Transferable interface. This 
	 * method returns the set of all DataFlavors supported 
	 * by this WmiTransfer. All flavors must be associated with an
	 * objects which represents these flavors.
	 * 
	 * @return an array of DataFlavor objects; null otherwise
	 */
	public DataFlavor[] getTransferDataFlavors() {
		// Returns null, not an empty array, when no flavor was ever added.
		DataFlavor[] f = null;
		
		if (this.flavors != null) {
			f = new DataFlavor[this.flavors.size()];
			for (int i = 0; i < this.flavors.size(); i++) {
				f[i] = (DataFlavor)this.flavors.get(i);
			}
		}
		return f;
	}
	
	/**
	 * Tests this WmiTransfer against a particular DataFlavor to determine
	 * if that flavor is supported by this item.
	 * 
	 * @param flavor the DataFlavor to test 
	 * @return true if the DataFlavor is supported
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean supported = false;
		
		if (this.flavors != null) {
			for (int i = 0; i < this.flavors.size(); i++) {
				DataFlavor f = (DataFlavor)this.flavors.get(i);
				if (f != null && f.equals(flavor)) {
					supported = true;
					break;
				}
			}
		}
		return supported;
	}
	
	/**
	 * Accessor for the actual transferable data based on a particular 
	 * data flavor. 
	 * 
	 * @param flavor the DataFlavor to test against
	 * @return the data for the flavor, or null if the flavor is not supported
	 */
	public Object getTransferData(DataFlavor flavor) {
		Object transfer = null;
		
		if (this.flavors != null && this.data != null) {
			// linear search; the lists are short
			for (int i = 0; i < this.flavors.size(); i++) {
				DataFlavor f = (DataFlavor)this.flavors.get(i);
				if (f != null && f.equals(flavor)) {
					// Uses the index of the matching flavor. An unsupported flavor yields null
					// here rather than an exception.
					transfer = this.data.get(i);
					break;
				}
			}
		}
		return transfer;
	}
	
	/**
	 * An implementation of the ClipboardOwner interface. This
	 * method is called by the Clipboard to indicate that the
	 * data has been overwritten by another object.
	 * 
	 * @param clipboard the Clipboard that is no longer owned
	 * @param transfer the Transferable object that was placed on the clipboard
	 */
	public void lostOwnership(Clipboard clipboard, Transferable transfer) {
		// do nothing.
	}
	
	
	/**
	 * Starting at a specific location marked in a path, this trims the
	 * model recursively starting from the position denoted in the model path.
	 * The trimmming is done on all composite tree nodes and also removes 
	 * child models which are simple nodes (like strings, text); this does 
	 * not include embedded (recursive) transfer models.
	 * 
	 * @param transferModel WmiTransferModel under consideration 
	 * @param path path of the selection
	 * @param depth depth from which to start at within the path 
	 * @param index the index at which to trim within this model
	 * @exception WmiNoReadAccessException if the transfer model or its descendants cannot be accessed for reading
	 * @exception WmiNoWriteAccessException if the transfer model or its descendants cannot be accessed for writing
	 */
	protected static void trimStartPath(WmiTransferModel transferModel, WmiModelPath path, int depth, int index)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Walks the path below depth, narrowing each first child so that it starts at the path
		// position. The leaf reached at the end is then cut at index.
		int pathDepth = path.depth();
		
		WmiModel firstChild = transferModel.getFirstChild();
		
		
		// A wrapper first child is a placeholder and is left whole.
		if (!(firstChild instanceof WmiMathWrapperModel)) {
	
			//Walk down the path, replacing each first child with a transfer model
			//that starts at the index given in the path
			while(++depth < pathDepth) {
				int pos = path.peek(depth);
				
				if (firstChild instanceof WmiCompositeModel) {
					// Keeps children pos through getChildCount()-1, so the end index is inclusive.
					// Semantics are copied so that the math meaning survives the copy.
					WmiTransferModel newTrans = new WmiTransferModel((WmiCompositeModel)firstChild, pos, ((WmiCompositeModel)firstChild).getChildCount() -1);
					if (firstChild instanceof WmiMathModel)
						newTrans.setSemantics(((WmiMathModel)firstChild).getSemantics());
					
					transferModel.replaceFirstChild(newTrans);
					// Descend into the copy, so later replacements change the copy and not the
					// source tree.
					transferModel = newTrans;
					
					firstChild = transferModel.getFirstChild();
					
					//Do not change this model because it is a placeholder with no logical content
					if (firstChild instanceof WmiMathWrapperModel)
						break;
				} else 
					break;
			}

			if (firstChild instanceof WmiMathModel) {
				if (firstChild instanceof WmiAbstractMathTokenModel) {
					// An index of 0 means the token is selected from its start, so there is
					// nothing to cut.
					if (index > 0) {
						WmiAbstractMathTokenModel origModel = (WmiAbstractMathTokenModel)firstChild;
						WmiTextModel newModel = normalizeMathTextModel((WmiAbstractMathTokenModel)firstChild, index, true);
						// The trimmed model takes the original parent before it is swapped in.
						newModel.setParent(origModel.getParent());
						
						// A token selected from its end holds nothing selected: it is left out, not
						// written as an empty token (<mo></mo>).
						if (newModel.getLength() > 0)
							transferModel.replaceFirstChild(newModel);
						else
							transferModel.trim(0);
				
					}
				} else if (firstChild instanceof WmiMathModel) {
					if (index == -1)
						transferModel.trim(0);
				}
			} else if (firstChild instanceof WmiTextModel && index > 0) {
				String content = ((WmiTextModel)firstChild).getText();
		
				// Keeps the text from index on. For example, "abcdef" with index 2 gives "cdef".
				WmiTextModel newModel = new WmiTextModel(firstChild.getDocument(), content.substring(index), (WmiFontAttributeSet)firstChild.getAttributesForRead());
				
				transferModel.replaceFirstChild(newModel);
			} else if (firstChild instanceof WmiCompositeModel) {
				// An index of -1 keeps all children from the first.
				index = index == -1 ? 0 : index;
				WmiTransferModel newTrans = new WmiTransferModel((WmiCompositeModel)firstChild, index, ((WmiCompositeModel)firstChild).getChildCount()-1);
				
				if (firstChild instanceof WmiMathModel) 
					newTrans.setSemantics(((WmiMathModel)firstChild).getSemantics());

				transferModel.replaceFirstChild(newTrans);
			}
		}
	}
	
	/**
	 * Starting at a specific location marked in a path, this trims the
	 * model recursively starting from the position denoted in the model path.
	 * The trimmming is done on all composite tree nodes and also removes 
	 * child models which are simple nodes (like strings, text); this does 
	 * not include embedded (recursive) transfer models.
	 * 
	 * @param transferModel WmiTransferModel under consideration 
	 * @param path the full path through the tree
	 * @param startDepth depth from which to start at within the path
	 * @param index the index at which to trim within this model
	 * @param startIndex the start offset, subtracted from index when the model has a single child (0 unless both ends lie in one token)
	 * @exception WmiNoReadAccessException if the transfer model or its descendants cannot be accessed for reading
	 * @exception WmiNoWriteAccessException if the transfer model or its descendants cannot be accessed for writing
	 */
	protected static void trimEndPath(WmiTransferModel transferModel, WmiModelPath path, int startDepth, int index, int startIndex)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Mirror of trimStartPath: each last child is narrowed to children 0 through the path
		// position, inclusive.
		int pathDepth = path.depth();
		WmiModel lastChild = transferModel.getLastChild();
		
		if (!(lastChild instanceof WmiMathWrapperModel)) {
			
			while(++startDepth < pathDepth) {
				int pos = path.peek(startDepth);
				
				if (lastChild instanceof WmiCompositeModel) {
					WmiTransferModel newTrans = new WmiTransferModel((WmiCompositeModel)lastChild, 0, pos);
					if (lastChild instanceof WmiMathModel)
						newTrans.setSemantics(((WmiMathModel)lastChild).getSemantics());
					
					transferModel.replaceLastChild(newTrans);
					transferModel = newTrans;
					
					lastChild = transferModel.getLastChild();
					
					//Do not change this model because it is a placeholder with no logical content
					if (lastChild instanceof WmiMathWrapperModel)
						break;
				} else
					break;
			}
			
			if (lastChild instanceof WmiMathModel) {				
				if (lastChild instanceof WmiAbstractMathTokenModel) {
					// With one child, trimStartPath has already cut the same token, so the offset
					// is shifted. For example, a selection from 3 to 7 gives index 7 - 3 = 4.
					if (transferModel.getChildCount() == 1)
						//the index is relative to the start of the selection in a single child
						index -= startIndex;
					
					WmiAbstractMathTokenModel origModel = (WmiAbstractMathTokenModel)lastChild;
					// An index of -1, or one at or past the token length, leaves the token whole.
					if ((index != -1) && (index < origModel.getLength())) {
						WmiTextModel newModel = normalizeMathTextModel((WmiAbstractMathTokenModel)lastChild, index, false);
						newModel.setParent(origModel.getParent());
						// A token selected up to its start is left out, as at the start.
						if (newModel.getLength() > 0)
							transferModel.replaceLastChild(newModel);
						else
							transferModel.trim(transferModel.getChildCount() - 1);
					}
				}
			} else if (lastChild instanceof WmiTextModel) {
				String content = ((WmiTextModel)lastChild).getText();

				// An index at or past the end keeps the whole text. For example, "abcdef" with
				// index 4 gives "abcd".
				if ((index != -1) && (index < content.length())) {
					WmiTextModel newModel = new WmiTextModel(lastChild.getDocument(), content.substring(0, index), (WmiFontAttributeSet)lastChild.getAttributesForRead());
					transferModel.replaceLastChild(newModel);
				}
			} else if (lastChild instanceof WmiCompositeModel){
				// An index of -1 keeps every child up to the last.
				index = index == -1 ? ((WmiCompositeModel)lastChild).getChildCount()-1 : index;
				WmiTransferModel newTrans = new WmiTransferModel((WmiCompositeModel)lastChild, 0, index);
				
				if (lastChild instanceof WmiMathModel)
					newTrans.setSemantics(((WmiMathModel)lastChild).getSemantics());

				transferModel.replaceLastChild(newTrans);
			}
		}
	}
	
	
	/**
	 * Normalizes the content of a selection to that of a WmiMathTextModel.
	 * 
	 * @param origModel the token model to trim
	 * @param startindex the index at which to trim
	 * @param start true to keep the text from the index on, false to keep the text before it
	 * @return the trimmed model
	 * @throws WmiNoReadAccessException if the model cannot be read
	 */
	private static WmiTextModel normalizeMathTextModel(WmiAbstractMathTokenModel origModel, int startindex, final boolean start)
	throws WmiNoReadAccessException {
		// String tokens have their quote marks folded into the text and cleared from the
		// attributes. The trimmed piece is then plain text, and indices count the left quote as
		// position 0.
		String content = origModel.getAllText();
		WmiAttributeSet attrs = origModel.getAttributesForRead();
		
		if (attrs instanceof WmiMathStringModel.WmiMathStringAttributeSet) {
			Object leftQuote = attrs.getAttribute("lquote");
			Object rightQuote = attrs.getAttribute("rquote");
			// A missing quote attribute defaults to a double quote.
			leftQuote = leftQuote == null ? "\"":leftQuote;
			rightQuote = rightQuote == null ? "\"":rightQuote;
			// Works on a copy so the original model's attributes are not changed.
			attrs = attrs.copyAttributes();
			attrs.addAttribute("lquote", "");
			attrs.addAttribute("rquote", "");
			content = leftQuote + content + rightQuote;
			origModel = new WmiMathTextModel(origModel.getDocument(), content, attrs);
		}

		int endIndex = origModel.getLength();
		// When start is true the range is [startindex, length). When it is false the range is [0,
		// startindex).
		if (!start) {
			endIndex = startindex;
			startindex = 0;
		}
		
		return MathInsertUtil.createModel(origModel, content, startindex, endIndex);
	}
	
	/**
	 * Convenience command for calling directly
	 * @param formatName the native format name
	 * @return the DataFlavor mapped to the name, or null
	 */
	public static DataFlavor getFlavor(String formatName) {
		FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();	
		// With null, the map covers every native known to the default flavor map. An unknown name
		// gives null.
		Map flavors = map.getFlavorsForNatives(null);
		
		DataFlavor flavor = (DataFlavor)flavors.get(formatName);
		return flavor;
	}
	
	protected static boolean isValidTransferModelRoot(WmiModel model) {
		WmiModelTag tag = model.getTag();
		return !invalidTransferModelTags.contains(tag);
	}
	
	
	protected static boolean isOwnTransferModel(WmiModel rootModel) {
		WmiModelTag tag = rootModel.getTag();
		return selfreturningTransferModelTags.contains(tag);
	}
}
