/*
 * Completes the text at the caret against a prefix tree of MathML entity names and inserts the
 * chosen entry. doCommand looks the caret text up in the shared EntityStore; it inserts directly
 * when exactly one entry matches, and otherwise opens a popup list whose cells show a name and a
 * rendered symbol image. insertFromList is the insertion path for both routes: under a write lock
 * on the caret's model it queues a position update handler, builds the selection that the
 * insertion replaces, and then inserts an entity reference or MathML markup, or runs a mapped
 * command. EntityStore keeps keys in a character tree with sorted sibling lists, merges duplicate
 * keys into ordered collision lists, and returns every key that starts with the looked-up text,
 * sorted by ResultComparator. The open popup is held in one static field that selectionFinalized
 * and popDownList reset, and doCommand opens a new list only while that field is null.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.components.WmiPopupList;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.navigation.WmiSearchAndSelect;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathOperatorDictionary;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathViewUtil;
import com.tallezo.util.MathMLEntityMap;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.UIManager;

public class WmiEntityListCommand extends WmiInsertEntityCommand {

    /**
     * Shared by every instance and filled once by the static block below; doCommand and contains
     * read it, and subclasses or other callers may insert or remove entries at run time.
     */
    public static final EntityStore AVAILABLE_ENTITIES = new EntityStore();
    /**
     * Maps the text of a list entry to a command name: insertFromList checks the keys to decide
     * whether a chosen entry runs a command instead of inserting text, and the constructor
     * registers the values as queueable commands.
     */
    public static final HashMap COMMANDS_IN_LIST = new HashMap();

    /**
     * The popup currently open, or null; doCommand creates a list only while this is null, so a
     * second invocation does not stack a second popup on top of the first.
     */
    private static WmiSymbolList symbolList = null;

    static {
        // add all MathML entities
        MathMLEntityMap mmlEntityMap = MathMLEntityMap.getInstance();
        String entity;
        // Each entity name is stored as its own value, so a lookup returns the plain name string,
        // which insertFromList later wraps as "&name;".
        for (Iterator keyIter = mmlEntityMap.keySet().iterator(); keyIter.hasNext();) {
            entity = (String)keyIter.next();
            AVAILABLE_ENTITIES.insert(entity);
        }

        // "sqrt" is stored with MathML markup rather than as an entity name
        AVAILABLE_ENTITIES.insert("sqrt", "<mrow><msqrt><mi>a</mi></msqrt></mrow>");

        // add commands to the list
        for (Iterator cilIt = COMMANDS_IN_LIST.keySet().iterator(); cilIt.hasNext();) {
            entity = (String)cilIt.next();
            AVAILABLE_ENTITIES.insert(entity);
        }
    }

    /**
     * Returns key.toString() unchanged except for the exact string "Pi"; "pi" or "PI" pass through
     * as they are. Both ResultComparator and the cell renderer's label use it, so the sort order
     * follows the text the user sees.
     */
    protected static String resolvedDisplayName(Object key) {

        String resolved = key.toString();
        if (resolved.equals("Pi")) {
            // differentiate between uppercase and lowercase pi in the user interface.
            // This only affects the displayed name, not the string that gets inserted.
            resolved = "Pi (uppercase Greek)";
        }

        return resolved;
    }

    /**
     * Besides naming the command, registers every command name held as a value in
     * COMMANDS_IN_LIST, so those commands can be found by name through this command.
     */
    public WmiEntityListCommand(String name) {
        super(name);

        // add all the commands that are keyed by strings.  This will allow
        // us to look the commands up based on the name.
        for (Iterator queueIt = COMMANDS_IN_LIST.values().iterator(); queueIt.hasNext();) {
            this.addQueueableCommand((String)queueIt.next());
        }
    }

    /**
     * Creates the command under the name "Insert.Entitylist".
     */
    public WmiEntityListCommand() {
        this("Insert.Entitylist");
    }

    /**
     * Reads the text of the model under the caret, looks it up as a prefix in AVAILABLE_ENTITIES
     * and either inserts the single match at once or shows the list of candidates. A missing view
     * or marker makes it do nothing.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathDocumentView docView = this.getDocumentView(e);
        if (docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                WmiView markerView = marker.getView();
                WmiModel model = markerView.getModel();

                // this is the text of the model at the position marker
                String data = "";
                // Any model that is not a text model leaves data empty; lookup("") never leaves
                // the root of the tree and returns an empty vector, so neither branch below runs
                // and nothing happens.
                if (model instanceof WmiTextModel) {
                    data = ((WmiTextModel)model).getText();
                }

                Vector results = AVAILABLE_ENTITIES.lookup(data);
                // With exactly one candidate no popup is shown; prefixes is passed as null and
                // insertFromList treats that as an empty prefix.
                if (results.size() == 1 && results.get(0) != null) {

                    insertFromList(docView, results.get(0), null);
                } else if (results.size() > 0 && symbolList == null) {
                    // The list starts at position 0 with a prefix length of 0 and no prefixes, so
                    // the chosen entry is inserted without any entity prefix.
                    symbolList = getSymbolList(docView, results, data, 0, 0, null);
                    symbolList.display();
                }
            }
        }
    }

    /**
     * Hides the open popup, if any, and forgets it so the next doCommand builds a fresh list
     * instead of being blocked by the old one.
     */
    public static void popDownList() {
        if (symbolList != null) {
            symbolList.setVisible(false);
        }

        // Cleared even when the list was already null, so calling this twice is harmless.
        symbolList = null; // Need to recreate the symbolList next time
    }

    /**
     * Splits the semantic label of a math token into the entity references it holds and the text
     * after them. Other models give {null, null}. The first '&' and the last ';' bound the prefix
     * part.
     */
    protected String[] getData(WmiModel model) throws WmiNoReadAccessException {

        String data = null;
        String prefixes = null;
        if (model instanceof WmiAbstractMathTokenModel) {
            data = ((WmiAbstractMathTokenModel)model).getSemanticLabel();

            // This command doesn't deal well with prefixes, so grab them here.
            int start;
            start = start = data.indexOf('&');
            int end = data.lastIndexOf(';');
            // Only when both a '&' and a ';' exist is the label split. For example "&alpha;be"
            // gives start 0 and end 6, so prefixes becomes "&alpha;" and data becomes "be"; a
            // label "ab" without them is returned whole with null prefixes.
            if (start != -1 && end != -1) {
                prefixes = data.substring(start, end+1);
                data = data.substring(end+1, data.length());
            }
        }

        // Index 0 carries the remaining text and index 1 the prefixes, either of which may be
        // null.
        String[] both = new String[2];
        both[0] = data;
        both[1] = prefixes;

        return both;
    }

    protected boolean isAll(String s, char c) {
        for (int i=0; i<s.length(); i++) {
            if (s.charAt(i) != c) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Inserts listSelection at the caret. When nothing is selected it first selects the model at
     * the caret (wrapping text in inline math when needed) so the insertion replaces the text
     * typed so far, then dispatches on the kind of entry. The prefixes, when given, are placed
     * before a plain entity name.
     */
    protected void insertFromList(WmiMathDocumentView docView, Object listSelection, String prefixes) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                WmiView markerView = marker.getView();
                WmiModel model = markerView.getModel();
                WmiSelection docSelection = docView.getSelection();
                
                // The caret's model stays write-locked until the finally block, so the wrapping,
                // the selection changes and the insertion dispatch below all run while the lock is
                // held.
                WmiModelLock.writeLock(model, true);
                try {
                
                WmiCompositeModel parentModel = model.getParent();
                // The index is captured before the model may be wrapped, so the update handler
                // refers to this slot of the parent and finds whatever occupies it once the
                // insertion is done.
                int oldModelIndex = parentModel.indexOf(model);
                if (marker != null) {
                    // The handler is only registered here; the view runs updatePosition later,
                    // after the insertion has changed the model.
                    WmiPositionUpdateHandler updater =
                            new UpdatePositionAfterInsert(marker, parentModel, oldModelIndex, docView);
                    docView.setPendingPositionUpdateHandler(updater);
                }

                // Set only when the caret text is exactly "[" and passed on only to
                // handleStoredObjectInsert; the other insertion routes ignore it.
                boolean insertLeadingFence = false;
                // An existing selection is left as it is and becomes the target of the insertion;
                // only without one is a selection built from the caret's model.
                if (docSelection == null) {
                    if (model instanceof WmiTextModel) {
                        String text = ((WmiTextModel)model).getText();
                        
                        // check for the leading fence, and set a flag if it is there
                        if (text.equals("[")) {
                            insertLeadingFence = true;
                        }
                                                        
                        // wrap the model in inline math when it is not inside a math row
                        if (parentModel.getTag() != WmiModelTag.MATH_ROW) {
                            
                            // The attributes are read before the model is moved and are then given
                            // to the wrapper, so the inline math carries the same attributes the
                            // text model had.
                            WmiAttributeSet modelAttributes = model.getAttributes();
                            
                            WmiInlineMathModel inline = new WmiInlineMathModel(model.getDocument());
                                        
                            try {
                                // Replacing first takes the model out of its slot and puts the
                                // wrapper at oldModelIndex, after which the model becomes the
                                // wrapper's child. The handler built above therefore finds the
                                // inline math model, not the text, at that index.
                                parentModel.replaceChild(inline, oldModelIndex);
                                inline.appendChild(model);
                            } catch (WmiModelIndexOutOfBoundsException e) {
                                WmiErrorLog.log(e);
                            }
                            inline.setAttributes(modelAttributes);
                        }

                        // Selecting the whole text model makes the insertion replace the typed
                        // name, for example turning a typed "alp" into the chosen entity.
                        WmiSearchAndSelect.selectTextModel(docView, (WmiTextModel)model);

                        if (model instanceof WmiMathOperatorModel) {
                            WmiMathOperatorModel mathOperatorModel = (WmiMathOperatorModel)model;
                            // An operator made only of '@' characters has its selection widened,
                            // when it has a preceding sibling, to also cover that sibling.
                            if (isAll(mathOperatorModel.getAllText(), '@')) {
                                WmiCompositeModel parent = mathOperatorModel.getParent();
                                int indexOfModel = parent.indexOf(mathOperatorModel);
                                if (indexOfModel > 0) {
                                    // The sibling directly before the operator is cast to a text
                                    // model so the selection can start at its offset 0.
                                    WmiTextModel neighbour = (WmiTextModel) parent.getChild(indexOfModel - 1);
                                    WmiViewFactory viewFactory = docView.getViewFactory();
                                    WmiSelectionBuilder selectionBuilder =
                                            viewFactory.getSelectionBuilder();
                                    // The new selection runs from the start of the preceding
                                    // sibling to the end of the operator, so both are replaced by
                                    // the inserted entry.
                                    WmiSelection selection = selectionBuilder.createSelection(
                                        neighbour, 0,
                                        mathOperatorModel, mathOperatorModel.getLength());
                                    docView.setSelection(selection);
                                }
                            }
                        }
                    } else if (model instanceof WmiCompositeModel) {
                        // A composite model at the caret is selected whole instead, so the
                        // insertion replaces it.
                        WmiSearchAndSelect.selectCompositeModel(docView, (WmiCompositeModel)model);
                    }
                }
                
                // Stored objects go to the overridable hook together with the leading fence flag;
                // strings either run a mapped command or are inserted as text.
                if (listSelection instanceof StoredObjectResult) {
                    handleStoredObjectInsert(model, (StoredObjectResult)listSelection, docView, prefixes,
                            insertLeadingFence);
                } else {
                    // if the selected entry is in the commands hash map, invoke that particular command.
                    // otherwise, insert the text.
                    String insertString = listSelection.toString();
                    // An entry whose text is a key of COMMANDS_IN_LIST runs the mapped command by
                    // name instead of inserting anything, and the prefixes are then not used.
                    if (COMMANDS_IN_LIST.containsKey(insertString)) {
                        String commandName = (String)COMMANDS_IN_LIST.get(insertString);
                        WmiCommand.invokeCommand(commandName);
                    } else {
                        // treat missing prefixes as empty
                        if (prefixes == null) {
                            prefixes = "";
                        }
                        // Entries whose value starts with "<", such as the one stored for "sqrt",
                        // are MathML markup. Everything else is an entity name inserted after its
                        // prefixes. For example, "&a;" and "pi" give "&a;&pi;".
                        if (!insertString.startsWith("<")) {
                            // plain entity name, insert it as an entity reference
                            this.insert(docView, prefixes + "&" + insertString + ";");
                        }
                        else {
                            // MathML markup, insert it through the MathML inserter
                            
                            WmiInsertMathMLCommand cmd = WmiInsertMathMLCommand.DEFAULT_MATHML_INSERTER;
                            // The markup string itself, such as the one stored for "sqrt", is
                            // handed to the shared MathML inserter; prefixes are not added on this
                            // route.
                            cmd.doInsertionCommand(docView, insertString);
                        }
                    }
                }
                } finally {
                    // The lock is released even when the insertion throws, so a failed insertion
                    // does not leave the model write-locked.
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
    }

    // Does nothing here; subclasses may override
    protected void handleStoredObjectInsert(WmiModel target, StoredObjectResult obj, WmiMathDocumentView docView,
            String prefixes, boolean insertLeadingFence) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    }

    /**
     * Factory for the popup used by doCommand; a subclass can override it to show a different list
     * while keeping the same insertion path.
     */
    public WmiSymbolList getSymbolList(WmiMathDocumentView docView, Vector data, String currentText, int position, int prefixLength, String prefixes) {
        return new WmiSymbolList(docView, data, currentText, position, prefixLength, prefixes);
    }

    /**
     * Moves the caret after an insertion to the model found at a fixed child index of a fixed
     * parent, as captured by insertFromList before the insertion.
     */
    public class UpdatePositionAfterInsert implements WmiPositionUpdateHandler {

        private WmiCompositeModel parentModel;
        private WmiPositionMarker marker;
        private WmiMathDocumentView docView;
        private int lookupIndex = 0;

        public UpdatePositionAfterInsert(WmiPositionMarker marker, WmiCompositeModel parentModel, int lookupIndex, WmiMathDocumentView docView) {
            this.marker = marker;
            this.parentModel = parentModel;
            this.lookupIndex = lookupIndex;
            this.docView = docView;
        }

        /**
         * Places the caret at the end of the model now at lookupIndex: a text model's length, or
         * offset 0 for any other model, such as the inline math wrapper added by insertFromList.
         */
        public void updatePosition() throws WmiNoReadAccessException {
            // get the newly created element
            WmiModel targetModel = parentModel.getChild(lookupIndex);
            int pos = 0;
            if (targetModel instanceof WmiTextModel) {
                pos = ((WmiTextModel)targetModel).getLength();
            }

            // clear the selection so the position marker will
            // update when a user is viewing
            docView.setSelection(null);

            // update the position, the view of the marker will change, and
            // when the event loop gets to the view, repaint will occur.
            marker.updateMarkerPosition(targetModel, pos);
        }
    }

    /**
     * Places the caret at the end of a newly inserted model found by following last children, for
     * insertions that put a whole subtree in place.
     */
    public class UpdatePositionAfterInsertOfCompositeModel implements WmiPositionUpdateHandler {

        private WmiModel insertModel;
        private WmiPositionMarker marker;
        private WmiMathDocumentView docView;

        public UpdatePositionAfterInsertOfCompositeModel(WmiModel insertModel, WmiPositionMarker marker, WmiMathDocumentView docView) {
            this.insertModel = insertModel;
            this.marker = marker;
            this.docView = docView;
        }

        /**
         * Starting from insertModel, repeatedly takes the last child until a non-composite model
         * is reached, then puts the caret after its text. For example a row whose last child is a
         * token "x2" ends with the caret at offset 2 in that token.
         */
        public void updatePosition() throws WmiNoReadAccessException {
            WmiModel caretModel = insertModel;
            WmiCompositeModel c;

            // Descend through the last children to the deepest model;
            // the caret is placed at its end.
            while (caretModel instanceof WmiCompositeModel) {
                c = (WmiCompositeModel)caretModel;
                caretModel = c.getChild(c.getChildCount()-1);
            }

            int pos = 0;
            if (caretModel instanceof WmiTextModel) {
                pos = ((WmiTextModel)caretModel).getLength();
            }

            // clear the selection so the position marker will
            // update when a user is viewing
            docView.setSelection(null);

            // update the position, the view of the marker will change, and
            // when the event loop gets to the view, repaint will occur.
            marker.updateMarkerPosition(caretModel, pos);
        }
    }

    /**
     * Popup of candidate entries that keeps the text typed so far, selects the first entry
     * matching it, and on a final choice calls insertFromList on the enclosing command with the
     * stored prefixes.
     */
    protected class WmiSymbolList extends WmiPopupList {

        /**
         * Starts with the caret text given by doCommand and grows by one character per key typed
         * while the popup is open.
         */
        StringBuffer currentText = new StringBuffer();
        // prefixes to re-attach to the selected entity on insertion
        private String prefixes;

        /**
         * The prefixes are kept only to be passed back to insertFromList when the user makes a
         * choice.
         */
        public WmiSymbolList(final WmiMathDocumentView docView, final Vector data, String currentText, int position, int prefixLength, String prefixes) {
            super(docView, data, position, prefixLength);
            this.prefixes = prefixes;
            this.currentText.append(currentText);
        }
    
        /**
         * Builds the list as the superclass does and then swaps in the renderer that adds the
         * symbol image to each row.
         */
        protected void createList(Vector data) {
            super.createList(data);
            
            list.setCellRenderer(getSymbolCellRenderer());
        }
        
        /**
         * Returns a new renderer; a subclass may override this to render its entries differently.
         */
        public ListCellRenderer getSymbolCellRenderer() {
            return new WmiSymbolCellRenderer();
        }

        /**
         * Appends the typed character and selects the first entry, in list order, whose text
         * starts with the whole typed text. With no match the current selection is kept.
         */
        protected void updateCharacter(char ch) {
            currentText.append(ch);
            
            // Now start searching the list for the string
            ListModel lmodel = list.getModel();
            int listSize = lmodel.getSize();
            String matchStr = currentText.toString();
            for (int i = 0; i < listSize; i++) {
                Object item = lmodel.getElementAt(i);
                // The match is case sensitive on toString(), while the list is sorted
                // case-insensitively, so "Al" does not select "alpha".
                if (item.toString().startsWith(matchStr)) {
                    // select it
                    list.setSelectedIndex(i);
                    break;
                }
            }
        }

        /**
         * Runs once the user commits a choice: the superclass call stores the chosen entry in
         * this.selection, which must happen before insertFromList reads it.
         */
        protected void selectionFinalized() {
            try {
                // set the selection (so it gets passed into insertFromList)
                super.selectionFinalized();
                              
                // call insertFromList using the current state of the popup list.
                WmiEntityListCommand.this.insertFromList(this.docView, this.selection, this.prefixes);

                // now set our static symbolList to null so we can reinitialize it if need be.
                symbolList = null;
                
            } catch (WmiNoReadAccessException nra) {
                // Failures to get read or write access are logged rather than thrown, as this
                // method cannot throw them.
                WmiErrorLog.log(nra); 
            } catch (WmiNoWriteAccessException nwa) {
                WmiErrorLog.log(nwa);
            }
        }

    }

    // Provides a tree-like data structure for storing entity keys and associated data.
    // This class is NOT thread safe, make sure to grab locks before using this.
    // Data is stored so that searches are initial sub-string based: a lookup
    // returns every key that starts with the given text.
    public static class EntityStore {

        /**
         * The root holds no character; keys start at its children, so a key's first character
         * lives one level below the root.
         */
        private StoreNode root;

        public EntityStore() {
            root = new StoreNode();
        }
        
        /**
         * Stores a key whose value is the key itself, which lookups then return as a plain string.
         */
        public void insert(String toStore) {
            insert(toStore, toStore);
        }

        /**
         * Walks or creates one node per character and marks the node of the last character as
         * terminal with the value. For "pi": 'p' is found or added under the root without data,
         * then 'i' is added under it holding the value.
         */
        public void insert(String key, Object value) {
            StoreNode insertPoint = root;

            // The key must not be empty, since a length of 0 makes loopLen -1 and charAt(-1)
            // throws.
            int loopLen = key.length() - 1;
            for (int i = 0; i < loopLen; i++) {
                insertPoint = insertPoint.insert(key.charAt(i), false);
            }
            // add the value we want to store to the leaf
            insertPoint.insert(key.charAt(loopLen), true, value);
        }
        
        /**
         * Removes the first value under the key whose stored object is an instance of storedType,
         * with no check on render strings.
         */
        public void remove(String toRemove, Class storedType) {
            remove(toRemove, null, storedType);
        }

        // Remove the specified item from the store.  This also prunes the
        // data structure.
        public void remove(String toRemove, String ruleName, Class storedType) {
            // Collects the nodes for every character but the last, root excluded, so pruning can
            // later walk back up and find each node's parent.
            LinkedList nodePath = new LinkedList();
            StoreNode searchNode = root;

            int loopLen = toRemove.length() - 1;
            
            for (int i = 0; i < loopLen && searchNode != null; i++) {
                searchNode = searchNode.findChild(toRemove.charAt(i));
                if (searchNode != null) {
                    nodePath.add(searchNode);
                }
            }
            
            // leaf node holds the value we want to remove
            if (searchNode != null) {
                // The node of the last character holds the value; if any character along the key
                // is absent, nothing is removed.
                StoreNode finalNode = searchNode.findChild(toRemove.charAt(loopLen));
                
                if (finalNode != null) {
                    if (ruleName != null) {
                        finalNode.remove(storedType, ruleName);
                    } else {
                        finalNode.remove(storedType);
                    }
                    
                    // If this node is removable, do it
                    if (finalNode.isRemovable()) {
                        // searchNode is the parent of finalNode here: the node for the
                        // second-to-last character, or the root for a one-character key.
                        removeNode(searchNode, finalNode);
                    }
                    
                    // If we have any nodes above this that are removable, remove them
                    int end = nodePath.size() - 1;
                    // Pruning runs from the deepest node upward; a node is unlinked only when it
                    // holds no data and no children remain, so prefixes still used by other keys
                    // survive.
                    for (int i = end; i >= 0; i--) {
                        StoreNode toremove = (StoreNode)nodePath.get(i);
                        if (toremove.isRemovable()) {
                            // The first entry of nodePath hangs from the root, so the root is its
                            // parent.
                            StoreNode parent = (i > 0) ? (StoreNode)nodePath.get(i - 1) : root;
                            removeNode(parent, toremove);
                        }
                    }
                    
                }
            }
        }
        
        /**
         * Unlinks target from its parent's doubly linked child list and clears its links; when
         * target was the first child, the parent's childRoot moves on to the next sibling.
         */
        private void removeNode(StoreNode parent, StoreNode target) {
            StoreNode prev = target.previousSibling;
            StoreNode next = target.nextSibling;

            if (prev == null && target == parent.childRoot) {
                parent.childRoot = next;
            }

            if (prev != null) {
                prev.nextSibling = next;
            }

            if (next != null) {
                next.previousSibling = prev;
            }

            target.nextSibling = null;
            target.previousSibling = null;
            target.childRoot = null; // should already be null
        }
        
        // Checks to see if the entity exists in the list. Used to prevent multiple adds under some circumstances
        public boolean contains(String key, Object value) {
            // Looks up every key starting with key and reports whether any of those entries equals
            // value, so existing entries can be detected before an add.
            boolean contained = false;
            boolean storedObject = value instanceof StoredObjectResult; // don't check multiple times
            // The lookup re-wraps stored objects with the full path of their node as key, so
            // comparisons below use that path, not the key the object was stored with.
            Vector result = lookup(key);
            int vecSize = result.size();
            
            if (vecSize > 0) {
                // go and compare
                for (int i = 0; i < vecSize && !contained; i++) {
                    Object vecKid = result.get(i);
                    // A wrapped entry matches when it is equal to value outright, or when the keys
                    // match and the stored objects are equal.
                    if (vecKid instanceof StoredObjectResult) {
                        StoredObjectResult sor = (StoredObjectResult) vecKid;
                        contained = sor.equals(value);
                        
                        if (!contained) {
                            if (storedObject) {
                                StoredObjectResult sorParam = (StoredObjectResult) value;
                                // For a stored object value the names may match through key or
                                // through the value's own key. For example key "le" finds entry
                                // "le" and entry "leq"; only "le" passes the name check, and then
                                // the stored objects are compared.
                                if (key.equals(sor.toString()) || sorParam.toString().equals(sor.toString())) {
                                    contained = sor.getStoredObject().equals(sorParam.getStoredObject());
                                }
                            } else {
                                contained = key.equals(sor.toString()) && sor.getStoredObject().equals(value);
                            }
                        }
                        
                    } else {
                        // Plain string entries match only by equals, so a null value never matches
                        // them.
                        contained = value != null && value.equals(vecKid);
                    }
                }
            }
            return contained;
        }

        /**
         * Returns every entry whose key starts with testItem, sorted by display name. For "al" it
         * follows 'a' then 'l' from the root and gathers everything at and below the 'l' node; an
         * empty or unmatched string gives an empty vector.
         */
        public Vector lookup(String testItem) {
            Vector resultArray = new Vector();
            LinkedList traversed = new LinkedList();
            int strLen = testItem.length();
            StoreNode searchPoint = root;
            // Goes false as soon as a character has no matching child, which makes the result
            // empty rather than a list of shorter matches.
            boolean matchesFound = true;

            // Search along the given string.  If its an exact match, we'll
            // find it, otherwise searchPoint will contain the last node we
            // found from testItem.
            for (int i = 0; i < strLen; i++) {
                char search = testItem.charAt(i);
                StoreNode located = searchPoint.findChild(search);
                if (located == null) {
                    matchesFound = false;
                    break;
                }

                // Found it, go to the next
                traversed.add(searchPoint);
                // traversed ends up holding the root and the nodes for every character but the
                // last, while searchPoint is the node for the last character.
                searchPoint = located;
            }

            // Start with where we ended up, then follow all non null
            // child chains, adding them to the result set.  This recurses
            // once per level of the tree.
            if (searchPoint != root && matchesFound == true) {
                // The collected path and the length of testItem are passed so only keys at least
                // as long as testItem are added.
                searchPoint.buildResults(traversed, resultArray, strLen);
                // Sorting happens after collection, so the tree's own character order does not
                // decide the order shown to the user.
                Collections.sort(resultArray, new ResultComparator());
            }
            return resultArray;
        }

        /**
         * One tree node: a character, a first-child link and doubly linked sibling links, plus a
         * value when a key ends here. Siblings are kept in ascending character order by insert.
         */
        private static class StoreNode {
            boolean terminal = false; // is this a valid end point of a key
            private char storedChar;
            /**
             * Holds a single value or, when several values share one key, a CollisionItems list of
             * them.
             */
            Object storedData = null; // data that is associated with the key.

            StoreNode previousSibling = null; // previous sibling node, or null if first
            StoreNode childRoot = null; // pointer to the first child, or null if no children
            StoreNode nextSibling = null; // next sibling node, or null if last

            public StoreNode() {
            }

            /**
             * Builds a node already carrying a value; insert uses it when the key ends at a new
             * node.
             */
            public StoreNode(char character, boolean terminal, Object storedData) {
                this.storedChar = character;
                this.storedData = storedData;
                this.terminal = terminal;
            }

            // Searches the children of this node, returning the one with
            // the search character, or returning null if one isn't found.
            public StoreNode findChild(char searchChar) {
                StoreNode foundNode = null;

                // Linear scan of the sibling list, stopping at the first node with the character.
                for (StoreNode searchNode = childRoot; searchNode != null && foundNode == null; searchNode = searchNode.nextSibling) {
                    if (searchNode.storedChar == searchChar) {
                        foundNode = searchNode;
                    }
                }
                return foundNode;
            }
            
            // Can we remove this node?  Nodes are created as needed and can be pruned once no longer used
            public boolean isRemovable() {
                // A node can be pruned only when it ends no key, holds no value or an empty
                // collision list, and has no children left.
                boolean removeable = !terminal && (storedData == null || (storedData instanceof CollisionItems && ((CollisionItems)storedData).size() == 0));
                removeable &= (childRoot == null);
                return removeable;
            }
            
            /**
             * Unwraps stored objects before the type test. In a collision list only the first
             * matching item is removed, and the node stops being terminal once the list is empty;
             * a single value is cleared when it matches.
             */
            public void remove(Class storedType) {
                if (storedData instanceof CollisionItems) {
                    CollisionItems colits = (CollisionItems)storedData;
                    for(Iterator cits = colits.iterator(); cits.hasNext(); ) {
                        Object obj = cits.next();
                        if (obj instanceof StoredObjectResult) {
                            obj = ((StoredObjectResult)obj).getStoredObject();                    
                        }
                        if (storedType.isInstance(obj)) {
                            cits.remove();
                            // The scan stops at the first hit, so other items of the same type
                            // under this key stay.
                            break; // should just be one
                        }
                    }
                    if (colits.size() == 0) {
                        terminal = false;
                        storedData = null;                        
                    }
                } else {
                    Object obj = storedData;
                    if (storedData instanceof StoredObjectResult) {
                        obj = ((StoredObjectResult)storedData).getStoredObject();                    
                    }
                    if (storedType.isInstance(obj)) {
                        terminal = false;
                        storedData = null;
                    }
                }
            }
            
            // Variant of previous, but compares rule name too.
            public void remove(Class storedType, String ruleName) {
                // Like the single-argument version, but a candidate must be a stored object whose
                // render string equals ruleName as well as whose object has the type; plain
                // strings are never removed here.
                if (storedData instanceof CollisionItems) {
                    CollisionItems colits = (CollisionItems)storedData;
                    for(Iterator cits = colits.iterator(); cits.hasNext(); ) {
                        Object obj = cits.next();
                        if (obj instanceof StoredObjectResult) {                                    
                            StoredObjectResult sor = (StoredObjectResult)obj;
                            if (ruleName.equals(sor.getRenderString()) && storedType.isInstance(sor.getStoredObject())) {
                                cits.remove();
                                break; // should just be one
                            }
                        }
                    }

                    if (colits.size() == 0) {
                        terminal = false;
                        storedData = null;
                    }
                } else if (storedData instanceof StoredObjectResult) {
                    StoredObjectResult sor = (StoredObjectResult)storedData;
                    if (storedType.isInstance(sor.getStoredObject()) && ruleName.equals(sor.getRenderString())) {
                        terminal = false;
                        storedData = null;
                    }
                }
            }

            /**
             * Called on the node for the last searched character. The path nodes are checked
             * first, then this node and all its descendants are added through completeResults with
             * the key text built so far.
             */
            public void buildResults(LinkedList traversed, Vector results, int sizeLimit) {
                // Add matches along the traversed path
                StringBuffer resultBuf = new StringBuffer();
                // Index 0 is the root, which holds no character, so the loop starts at 1.
                for (int i = 1, tlen = traversed.size(); i < tlen; i++) {
                    StoreNode node = (StoreNode)traversed.get(i);
                    if (node.storedChar > 0) {
                        resultBuf.append(node.storedChar);
                    }

                    // An entry on the path is added only when its key is at least sizeLimit
                    // characters long, which keeps keys shorter than the searched text out of the
                    // results.
                    if (node.terminal && resultBuf.length() >= sizeLimit) {
                        addNodeToResults(resultBuf.toString(), node, results);
                    }
                }

                // Add everything below this node
                completeResults(resultBuf.toString(), results, sizeLimit);
            }

            /**
             * Adds a node's value or values to results: strings as they are, and any other value
             * wrapped in a StoredObjectResult keyed by the node's path, so "<" and ">" paths get
             * the inequality variant.
             */
            private void addNodeToResults(String key, StoreNode node, Vector results) {
                if (node.storedData instanceof String) {
                    results.add(node.storedData);
                } else if (node.storedData instanceof CollisionItems) {
                    for (Iterator cit = ((CollisionItems)node.storedData).iterator(); cit.hasNext();) {
                        Object obj = cit.next();
                        if (obj instanceof String) {
                            results.add(obj);
                        } else if (obj instanceof StoredObjectResult) {
                            // A stored object is re-created with the path key rather than reused,
                            // so the result's key is the path through the tree.
                            results.add(StoredObjectResult.createStoredObject(key, ((StoredObjectResult)obj).getStoredObject()));
                        } else {
                            results.add(StoredObjectResult.createStoredObject(key, obj));
                        }
                    }
                } else if (node.storedData instanceof StoredObjectResult) {
                    results.add(StoredObjectResult.createStoredObject(key, ((StoredObjectResult)node.storedData).getStoredObject()));
                } else if (node.storedData != null) {
                    // wrap any other stored value
                    results.add(StoredObjectResult.createStoredObject(key, node.storedData));
                }
            }

            /**
             * Depth-first walk that appends this node's character to soFar, adds this node's
             * values when it ends a key of at least sizeLimit characters, and then visits each
             * child in sibling order with the extended text.
             */
            private void completeResults(String soFar, Vector results, int sizeLimit) {
                StringBuffer here = new StringBuffer(soFar);
                if (storedChar > 0) {
                    here.append(storedChar);
                }
                if (terminal && here.length() >= sizeLimit) {
                    addNodeToResults(here.toString(), this, results); // Check all items of a colit object
                }

                // Loop over the children
                StoreNode child = childRoot;
                while (child != null) {
                    child.completeResults(here.toString(), results, sizeLimit);
                    child = child.nextSibling;
                }
            }

            /**
             * Adds or finds the child for one character of a longer key without storing any value.
             */
            public StoreNode insert(char character, boolean terminal) {
                return insert(character, terminal, null);
            }

            /**
             * Returns the child for character, creating it when missing and keeping siblings
             * sorted by character. For a terminal insert it also stores the value, turning a
             * second value for the same key into a collision list sorted by compareKeys.
             */
            public StoreNode insert(char character, boolean terminal, Object storedData) {
                StoreNode lastStoredNode = null;

                StoreNode searchNode = childRoot;
                while (searchNode != null) {
                    // A matching non-terminal insert just returns the existing node, so shared
                    // prefixes are walked, not duplicated.
                    if (character == searchNode.storedChar) {
                        if (terminal) {
                            if (searchNode.terminal) {
                                // Multiple items under that key, collision time!
                                if (searchNode.storedData instanceof CollisionItems) {
                                    // Already a collision, just add it
                                    CollisionItems col = (CollisionItems)searchNode.storedData;
                                    int size = col.size();
                                    boolean append = true;
                                    String ref = storedData.toString();
                                    for (int i = 0; i < size; i++) {
                                        Object obj = col.get(i);
                                        String str = obj.toString();
                                        int ret = compareKeys(str, ref);
                                        // The new value goes before the first item that compares
                                        // greater, so equal keys keep insertion order; for example
                                        // "Pi" after an existing "pi" compares as 0 and is
                                        // appended after it.
                                        if (ret > 0) {
                                            // Add it here
                                            col.insertElementAt(storedData, i);
                                            append = false;
                                            break;
                                        }
                                    }

                                    // Not found, just append it
                                    if (append) {
                                        col.add(storedData);
                                    } // else already inserted
                                } else {
                                    // Make a new collision set
                                    CollisionItems col = new CollisionItems();

                                    // Get and check the keys for ordering
                                    String s1 = searchNode.storedData.toString();
                                    String s2 = storedData.toString();
                                    // The two values are ordered by compareKeys on their text,
                                    // with the existing value first unless it compares greater.
                                    int result = compareKeys(s1, s2);
                                    if (result > 0) {
                                        col.add(storedData);
                                        col.add(searchNode.storedData);
                                    } else {
                                        col.add(searchNode.storedData);
                                        col.add(storedData);
                                    }

                                    searchNode.storedData = col;
                                }

                            } else {
                                // Not a collision yet, just store it
                                searchNode.terminal = true;
                                searchNode.storedData = storedData;
                            }
                        }
                        lastStoredNode = searchNode;
                        break;
                        
                    } else if (searchNode.storedChar > character) {
                        // insert a new node
                        lastStoredNode = new StoreNode(character, terminal, storedData);
                        // The sibling list is sorted, so the first sibling with a larger character
                        // marks the spot; the new node goes in front of it and becomes childRoot
                        // when it has no previous sibling.
                        lastStoredNode.nextSibling = searchNode;
                        if (searchNode.previousSibling != null) {
                            searchNode.previousSibling.nextSibling = lastStoredNode;
                            lastStoredNode.previousSibling = searchNode.previousSibling;
                        } else {
                            // there is no previous sibling, so this node should be
                            // the first child.
                            childRoot = lastStoredNode;
                        }
                        searchNode.previousSibling = lastStoredNode;
                        break;
                    }

                    // keep looking
                    searchNode = searchNode.nextSibling;
                }


                // not found, insert and return
                if (lastStoredNode == null) {
                    // Reached when every existing child has a smaller character or there are no
                    // children, so the new node is appended last or becomes the only child.
                    lastStoredNode = new StoreNode(character, terminal, storedData);

                    if (childRoot != null) {
                        StoreNode endNode = childRoot;
                        while (endNode.nextSibling != null) {
                            endNode = endNode.nextSibling;
                        }
                        endNode.nextSibling = lastStoredNode;
                        lastStoredNode.previousSibling = endNode;
                    } else {
                        // this node has no children yet, so this new node
                        // becomes the first child.
                        childRoot = lastStoredNode;
                    }
                }
                return lastStoredNode;
            }

            /**
             * Orders two keys case-insensitively while skipping '(' and ')' characters, and orders
             * a key that is a prefix of the other first. For example "b" against "A" gives 'b' -
             * 'a' = 1, and "f(x)" against "fx" ends with 4 - 2 = 2.
             */
            private int compareKeys(String s1, String s2) {
                int n1 = s1.length();
                int n2 = s2.length();
                int i1 = 0;
                int i2 = 0;
                while (i1 < n1 && i2 < n2) {
                    char c1 = s1.charAt(i1);
                    char c2 = s2.charAt(i2);
                    if (c1 == '(' || c1 == ')') {
                        // ignore this character
                        i1++;
                        continue;
                    }
                    if (c2 == '(' || c2 == ')') {
                        i2++;
                        continue;
                    }
                    if (c1 != c2) {
                        // Characters equal after upper-casing or lower-casing count as the same
                        // letter; only when both conversions still differ is the lower-case
                        // difference returned.
                        c1 = Character.toUpperCase(c1);
                        c2 = Character.toUpperCase(c2);
                        if (c1 != c2) {
                            c1 = Character.toLowerCase(c1);
                            c2 = Character.toLowerCase(c2);
                            if (c1 != c2) {
                                // must be a different letter
                                return c1 - c2;
                            }
                        }
                    }
                    i1++;
                    i2++;
                }

                // This selects the shorter key to be ordered first.
                return n1-n2;
            }

            /**
             * Marks a stored value as a list of values sharing one key, which distinguishes it
             * from a value that merely happens to be a Vector.
             */
            private class CollisionItems extends Vector {
            }

            /**
             * Describes the node's character and those of its neighbours in the sibling list,
             * without the value or children.
             */
            public String toString() {
                StringBuffer buffy = new StringBuffer();
                buffy.append("StoreNode for: ");
                buffy.append(this.storedChar);
                if (this.previousSibling != null) {
                    buffy.append(" preceded by a node for ");
                    buffy.append(this.previousSibling.storedChar);
                }
                if (this.nextSibling != null) {
                    buffy.append(" followed by a node for ");
                    buffy.append(this.nextSibling.storedChar);
                }
                return buffy.toString();
            }
        }
    }

    /**
     * Sorts results by resolvedDisplayName ignoring case, so "pi" comes before "Pi", shown as "Pi
     * (uppercase Greek)", since "pi" is a prefix of it.
     */
    protected static class ResultComparator implements Comparator {
        public ResultComparator() {
        }

        public int compare(Object o1, Object o2) {
            // the display name is resolved on every comparison
            return resolvedDisplayName(o1).compareToIgnoreCase(resolvedDisplayName(o2));
        }
    }
    
    /**
     * Pairs a non-string stored object with the key it was found under; toString returns the key,
     * which the list shows as the label.
     */
    public static class StoredObjectResult {
        
        protected Object stored;
        protected String key;
        
        // Check the keys to make sure they aren't of types that might need special handling
        public static StoredObjectResult createStoredObject(String key, Object stored) {
            // Keys "<" and ">" get the subclass that renders a word; every other key gets the
            // plain result.
            StoredObjectResult object = null;
            if (key.equals("<") || key.equals(">")) {
                // Inequalities get a descriptive render string, but the object stays the same
                object = new InequalityStoredObjectResult(key, stored);
            } else {
                object = new StoredObjectResult(key, stored);
            }
            
            return object;
        }
        

        /**
         * Private, so results outside this class are made only through createStoredObject and go
         * through its key check.
         */
        private StoredObjectResult(String key, Object stored) {
            this.key = key;
            this.stored = stored;
        }
        
        public String toString() {
            return key;
        }
        
        public String getRenderString() {
            return key;
        }
        
        public Object getStoredObject() {
            return stored;
        }
        
        /**
         * Two results are equal only when both keys and both stored objects are non-null and
         * equal; comparison with any other type falls back to identity.
         */
        public boolean equals(Object obj) {
            boolean result = false;
            
            if (obj instanceof StoredObjectResult) {
                StoredObjectResult other = (StoredObjectResult)obj;
                result = (key != null && key.equals(other.key)) && (stored != null && stored.equals(other.stored));
            } else {
                result = super.equals(obj);
            }
            
            return result;
        }
        
        /**
         * Sums the hash codes of the key and the stored object, treating null as 0, so equal
         * results hash alike.
         */
        public int hashCode() {
            int hash = 0;
            
            if (key != null) {
                hash = key.hashCode();
            }

            if (stored != null) {
                hash += stored.hashCode();
            }
            
            return hash;
        }
    }
    
    /**
     * Result for the "<" and ">" keys whose render string is a description instead of the key.
     */
    private static class InequalityStoredObjectResult extends StoredObjectResult {
        
        private InequalityStoredObjectResult(String key, Object stored) {
            super(key, stored);
        }
        
        /**
         * Any key other than ">" renders as "Less Than"; createStoredObject only builds this class
         * for "<" or ">".
         */
        public String getRenderString() {
            return key.equals(">") ? "Greater Than" : "Less Than";
        }
    }
    
    // Renders list entries with a name label and an image of the symbol

    public class WmiSymbolCellRenderer extends JPanel implements ListCellRenderer {
        
        /**
         * Name of the symbol drawn for the current row, taken from the render string or the value
         * text.
         */
        String             entity = null;
        protected JLabel   label;
        protected JLabel   image;
        protected Color    focusCol;
        protected Color    focusColFG;
        protected Color    regularLabel;
        protected Color    stripeColor;
        /**
         * Offscreen view used only to render symbol images; prepareImage locks its model during
         * each render.
         */
        protected WmiMathDocumentView     renderView = new WmiMathDocumentView();

        /**
         * Lays out the name label on the left and the symbol image on the right, both stretching,
         * and picks the stripe and focus colours for the platform.
         */
        public WmiSymbolCellRenderer() {
            super();
            
            setOpaque(true);
            
            setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(1, 1, 1, 1);
            
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.WEST;
            
            add(label = new JLabel(), gbc);
            
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.anchor = GridBagConstraints.EAST;
            add(image = new JLabel(), gbc);

            label.setHorizontalAlignment(JLabel.LEFT);
            image.setHorizontalAlignment(JLabel.RIGHT);
            
            // Outside the Mac the stripe is Color.LIGHT_GRAY scaled by 1.1 per channel, so 192
            // becomes (int)211.2, giving (211, 211, 211).
            if (RuntimePlatform.isMac()) {
                stripeColor = new Color(237, 243, 254);
            } else {
                // Calculating 10% brighter grey from the LIGHT_GRAY
                stripeColor = new Color((int)( Color.LIGHT_GRAY.getRed() * 1.1), 
                                        (int)( Color.LIGHT_GRAY.getGreen() * 1.1),
                                        (int)( Color.LIGHT_GRAY.getBlue() * 1.1));
            }
            
            setBackground(stripeColor);
            if (RuntimePlatform.isMac()) {
                focusCol = new Color(56, 117, 215);
                focusColFG = Color.WHITE;
            }
            else if (RuntimePlatform.isWindows()) {
                focusCol = new Color(121,121,178);
                focusColFG = Color.WHITE;
            }
            else {
                // Outside Mac and Windows the focus colours come from the look and feel's tree
                // selection colours.
                focusCol = UIManager.getColor("Tree.selectionBackground");
                focusColFG = UIManager.getColor("Tree.selectionForeground");
            }
            regularLabel = UIManager.getColor("Label.foreground");
        }

        /**
         * Climbs the parents of the list up to the first Window, or to the top of the hierarchy,
         * and reports whether that window can take focus; without a Window it returns false.
         */
        private boolean isListFocusable(JList list) {
            // need to know if this window can get the focus.
            Component p = list.getParent();
            // Walk up until we find a Window or reach the top of the hierarchy
            while (p.getParent() != null && !(p instanceof Window)) {
                p = p.getParent();
            }
            
            if(p instanceof Window)
            {
                Window w = (Window)p;
                return w.isFocusableWindow();
            }
            return false;
        }
        
        /**
         * Standard renderer entry point; every entry is treated as a non-command, so symbol images
         * may be rendered through the operator dictionary.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            return getListCellRendererComponent(list, value, index, isSelected, cellHasFocus, false);
        }

        /**
         * Fills the label and image for one entry and picks the row colours; the same panel is
         * reused and returned for every cell.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus, boolean isCommand) {
            String description = null;
            if (value instanceof StoredObjectResult) {
                // The image is drawn from the render string, for example "Less Than" for "<",
                // while the label keeps the key.
                entity = ((StoredObjectResult) value).getRenderString();

                // label just needs the value.toString();
                description = value.toString();
            } else {
                entity = value.toString();

                // label needs the resolved value.
                description = resolvedDisplayName(value);
            }

            label.setText(description);
            // When the image cannot be made the icon is cleared, so a reused panel does not keep
            // the previous row's symbol.
            Image img = prepareImage(entity, renderView, isSelected, !isCommand);
            if (img != null) {
                image.setIcon(new ImageIcon(img));
            } else {
                image.setIcon(null);
            }
            
            // Allow for non-focus selections, except on Mac 10.2
            if (!cellHasFocus && (!RuntimePlatform.isMac_10_2() || !isSelected) && (isListFocusable(list) || !isSelected)) {
                // paint it regular
                Color cbackground = (index % 2 == 0) ? stripeColor : Color.WHITE;
                // Regular colours apply to an unselected row without focus, and to a selected row
                // when its window can take focus and the platform is not Mac 10.2. Rows then
                // alternate: even indices get the stripe colour, odd indices white.
                setBackground(cbackground);
                label.setForeground(regularLabel);
                image.setBackground(regularLabel);
            } else {
                // paint it with focus-y colours
                label.setBackground(focusCol);
                label.setForeground(focusColFG);
                // Focus colours cover both the label and the panel, so the selected row is
                // highlighted across its full width.
                setBackground(focusCol);
                setForeground(focusColFG);
            }

            return this;
        }
        
        /**
         * Renders the named entity with the font settings for the row and returns the image, or
         * null when access to the render model fails.
         */
        public Image prepareImage(String mathMLEname, WmiMathDocumentView renderView, boolean isSelected, boolean renderMathML) {
            Image img = null;
            
            // Unlocking in the finally block depends on this result, so a lock that was not
            // granted is never released.
            boolean locked = WmiModelLock.writeLock(renderView.getModel(), true);
            
            try {
                WmiFontAttributeSet set = getRenderFontAttributes(isSelected);

                // Only names the operator dictionary knows are checked for large-operator form,
                // and only when MathML rendering is allowed.
                if (WmiMathOperatorDictionary.isNameForOperator("&" + mathMLEname + ";") && renderMathML) {

                    // construct the appropriate WmiMathOperatorModel to check for a large operator
                    WmiMathOperatorModel op = new WmiMathOperatorModel((WmiMathDocumentModel)renderView.getModel(), "", "&" + mathMLEname + ";", new WmiMathContext(set));

                    // A large operator is rendered as an mo element so it gets operator layout
                    // rather than plain entity glyph size.
                    if (((WmiMathOperatorModel.WmiMathOperatorAttributeSet)op.getAttributesForRead()).isLargeOp()) {
                        img = WmiMathViewUtil.renderMathML("<mo>&" + mathMLEname + ";</mo>",
                                                            renderView, 2, 
                                                            true, set);
                    }
                }
                
                // otherwise render the entity directly
                if (img == null) {
                    // Every other case, including a non-large operator or a failed check, falls
                    // back to rendering the entity by name.
                    img = WmiMathViewUtil.renderMathMLEntity(mathMLEname, 2, set, renderMathML);
                }

            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } catch (WmiNoWriteAccessException nwae) {
                WmiErrorLog.log(nwae);
            } finally {
                // Released only when writeLock reported the lock as taken.
                if (locked) {
                    WmiModelLock.writeUnlock(renderView.getModel());
                }
            }
    
            return img;
        }
        
        /**
         * Uses point size 18 on the Mac and the focus foreground colour for selected rows;
         * otherwise a default font attribute set is returned.
         */
        protected WmiFontAttributeSet getRenderFontAttributes(boolean isSelected) {
            WmiFontAttributeSet set = new WmiFontAttributeSet();

            if (RuntimePlatform.isMac()) {
                set.setSize(18);
            }
            if (isSelected == true) {
                set.setForeground(focusColFG.getRGB());
            }
            
            return set;
        }
    }    

}
