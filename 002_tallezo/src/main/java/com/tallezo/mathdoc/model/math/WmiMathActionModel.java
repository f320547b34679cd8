package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMetadataContainer;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Model class for Math Action nodes. Action nodes define Maple commands, bound
 * to a specific trigger. The action is executed when the trigger occurs.
 */
public class WmiMathActionModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {

    /**
     * Both tables are static, so every action model in the process shares the same registrations.
     */
    public static ActionTable actionTable = new ActionTable();
    public static BuilderTable specialActions = new BuilderTable();

    /**
     * Trigger names such as this one are matched against the whitespace-separated trigger lists in
     * ActionTable.isTrigger.
     */
    public static final String DOUBLE_CLICK = "double-click";

    public static final String MOUSE_ENTER = "0-enter-0";
    public static final String MOUSE_EXIT = "0-exit-0";

    /**
     * One shared semantics instance is used by every constructor. Other semantics must be set
     * explicitly afterwards.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    private WmiMathSemantics semantics = null;


    /**
     * Creates a new math action model
     */
    public WmiMathActionModel() {
        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Creates a new math action model
     *
     * @param doc  the document model to which this model belongs
     */
    public WmiMathActionModel(WmiMathDocumentModel doc) {
        super(doc);

        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Creates a new math action model
     *
     * @param doc  the document model to which this model belongs
     * @param child  the child of the new Maction model
     */
    public WmiMathActionModel(WmiMathDocumentModel doc, WmiModel child) {
        super(doc);

        try{
            // A failed append is only logged. The constructor still completes, leaving the model
            // without the child.
            appendChild(child);
        }catch (WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }

        setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Creates a new math action model
     *
     * @param doc  the document model to which this model belongs
     * @param children  an array children to be added to the parent in
     *        order as specified.
     * @throws WmiInvalidModelInitializationException  if the model cannot
     *         be initialized with the children
     */
    public WmiMathActionModel(WmiMathDocumentModel doc, WmiModel[] children)
      throws WmiInvalidModelInitializationException
    {
        super(doc, children);

        setSemantics(IMPLIED_SEMANTICS);
    }

    public static WmiMathActionModel createTaskWrapper(final WmiMathDocumentModel doc, final WmiModelPath begin, final WmiModelPath end,
                                               final WmiMetadataContainer tag)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiMathActionModel wrapper = new WmiMathActionModel(doc);
        // The action type must be set before populating. Later unwrapping recognises task wrappers
        // only by this value.
        wrapper.addAttribute(WmiMathActionAttributeSet.ACTION_TYPE_KEY, WmiMathActionAttributeSet.TASK_PLACEHOLDER_ACTION_TYPE_VALUE);

        populateWrapper(doc, begin, end, tag, wrapper);
        return wrapper;
    }

    public static void createAnnotationWrapper(final WmiMathDocumentModel doc, final WmiModelPath begin, final WmiModelPath end,
                                               final WmiMetadataContainer tag)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiMathActionModel wrapper = new WmiMathActionModel(doc);
        // The wrapper is not returned. After populateWrapper it can be reached only through the
        // document tree.
        wrapper.addAttribute(WmiMathActionAttributeSet.ACTION_TYPE_KEY, WmiMathActionAttributeSet.ANNOTATION_PLACEHOLDER_ACTION_TYPE_VALUE);

        wrapper.addAttribute(WmiMathActionAttributeSet.TAG_ID_KEY, tag.getId());
        populateWrapper(doc, begin, end, tag, wrapper);
    }

    /**
     * This populates the wrapper with the content specified in the path arguments.
     * @param doc the document model containing the path
     * @param begin position of the first model to be wrapped
     * @param end position of the last model to be wrapped
     * @param wrapper the pre-existing placeholder wrapper
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    protected static void populateWrapper(final WmiMathDocumentModel doc, final WmiModelPath begin, final WmiModelPath end,
                                          final WmiMetadataContainer tag, WmiMathActionModel wrapper) throws WmiNoReadAccessException,
                                                                                                            WmiNoWriteAccessException,
                                                                                                            WmiModelIndexOutOfBoundsException {
        // The wrapper always gets exactly one inline child at index 0. removeWrapper relies on
        // this and casts child 0 to WmiInlineMathModel.
        WmiInlineMathModel inlineModel = new WmiInlineMathModel(wrapper.getDocument());

        // find the common parent
        WmiModelPath parentPath = WmiModelPath.commonParent(begin, end);
        WmiModelPosition modelPos = parentPath.getModelPosition(doc);
        WmiModel parentCandidate = modelPos.getModel();
        // If the common path resolves to a leaf, its parent is used, so that indexOf below can
        // locate the siblings.
        WmiCompositeModel parentModel = (parentCandidate instanceof WmiCompositeModel) ? (WmiCompositeModel)parentCandidate : parentCandidate.getParent();

        WmiModelPosition beginPos = begin.getModelPosition(doc);
        WmiModelPosition endPos = end.getModelPosition(doc);
        // indexOf is negative when the model is not a direct child of parentModel, for example
        // when begin lies deeper in the tree.
        int startIndex = parentModel.indexOf(beginPos.getModel());
        int endIndex = parentModel.indexOf(endPos.getModel());
        // determine where the placeholder goes
        if((startIndex >= 0) && (endIndex >= 0)) {
            // move over the children
            for(int i = startIndex; i <= endIndex; i++) {
                inlineModel.addChild(parentModel.getChild(i), inlineModel.getChildCount());
            }
            // remove the moved children
            parentModel.removeChildren(startIndex, (endIndex - startIndex + 1));
        }
        else {
            // the parent model doesn't contain the entire path
            WmiCompositeModel grandparentModel = parentModel.getParent();
            if(grandparentModel != null) {
                // Under a math wrapper, all of the parent's content moves, and the new wrapper
                // goes at index 0 of the same parent.
                if(grandparentModel instanceof WmiMathWrapperModel) {
                    for(int i = 0; i < parentModel.getChildCount(); i++) {
                        inlineModel.appendChild(parentModel.getChild(i));
                    }
                    parentModel.removeChildren(0, parentModel.getChildCount());
                    startIndex = 0;
                }
                else {
                    // don't create a new wrapper, just work with
                    // what is already in place
                    startIndex = grandparentModel.indexOf(parentModel);
                    inlineModel.addChild(parentModel, inlineModel.getChildCount());
                    grandparentModel.removeChild(startIndex);
                    parentModel = grandparentModel;
                }
            }
        }
        // The inline model is attached before unwrapping so nested placeholders are searched
        // beneath the wrapper.
        wrapper.addChild(inlineModel, 0);

        // For each Task child of the inlineModel, remove them and just treat
        // it as if it was just inline content.
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            final WmiModel child = wrapper.getChild(i);
            dropChildPlaceholderWrappers(child);
        }

        // add the wrapper
        parentModel.addChild(wrapper, startIndex);

        // clear previous results
        WmiCompositeModel editParentForSemantics = parentModel.getParent();
        // Cached semantics are cleared on math ancestors above the insertion parent so they are
        // rebuilt from the new structure. The walk stops at the first ancestor that is not a math
        // model.
        while(editParentForSemantics instanceof WmiMathModel) {
            ((WmiMathModel)editParentForSemantics).setSemantics(null);
            editParentForSemantics = editParentForSemantics.getParent();
        }
    }

    /**
     * Finds any immediate-child task wrappers and drops them.
     *
     * @param parent any model without a Task Wrapper as a child
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    protected static void dropChildPlaceholderWrappers(WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        if (parent instanceof WmiMathActionModel) {
            final WmiMathActionModel mathActionModel = (WmiMathActionModel) parent;
            final WmiMathActionAttributeSet attrs = (WmiMathActionAttributeSet) mathActionModel.getAttributes();
            // The constant is on the left so that a missing action type simply fails the test.
            if (WmiMathActionAttributeSet.TASK_PLACEHOLDER_ACTION_TYPE_VALUE.equals(
                    attrs.getAttribute(WmiMathActionAttributeSet.ACTION_TYPE_KEY))) {
                removeWrapper(mathActionModel);
            }
        } else {
            for (WmiModel foundWrapper = WmiModelUtil.findFirstDescendantOfTag(parent, WmiModelTag.MATH_ACTION);
                foundWrapper != null;
                foundWrapper = WmiModelUtil.findFirstDescendantOfTag(parent, WmiModelTag.MATH_ACTION))
            {
                final WmiMathActionModel mathActionModel = (WmiMathActionModel) foundWrapper;
                final WmiMathActionAttributeSet attrs = (WmiMathActionAttributeSet) mathActionModel.getAttributes();
                if (WmiMathActionAttributeSet.TASK_PLACEHOLDER_ACTION_TYPE_VALUE.equals(
                        attrs.getAttribute(WmiMathActionAttributeSet.ACTION_TYPE_KEY))) {
                    removeWrapper(mathActionModel);
                } else {
                    break;
                }
            }

        }
    }

    /**
     * Removes the task wrapper and places the children (except for empty
     * identifiers) in what was the wrapper's place.  Task placeholder
     * wrappers should not have any siblings at the time of removal, but other
     * wrappers might wrap a piece of a row.
     *
     * It is the caller's responsibility to ensure that the context has not
     * become invalid once this is done.
     *
     * @param wrapper a wrapper that is intended to be disposed of
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiModelIndexOutOfBoundsException
     */
    public static void removeWrapper(WmiMathActionModel wrapper)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        final WmiCompositeModel wrapperParent = wrapper.getParent();
        if (wrapperParent != null) {
            // A negative index means the wrapper is not among its parent's children, and then
            // nothing is changed.
            final int pi = wrapperParent.indexOf(wrapper);
            if (pi >= 0) {
                // The wrapper is removed first, so pi becomes the insertion point and its children
                // take its exact position.
                wrapperParent.removeChild(pi);

                // Any first child other than an inline math model throws ClassCastException here.
                WmiInlineMathModel inlineModel = (WmiInlineMathModel) wrapper.getChild(0);
                int nKids = 0;
                ArrayList kids = new ArrayList();
                for (int k = 0; k < inlineModel.getChildCount(); k++) {
                    WmiModel child = inlineModel.getChild(k);
                    // Empty identifiers are dropped. For example, [x, empty, y] inserts 2 children
                    // at pi. If every child is empty, the wrapper simply disappears.
                    if (!WmiModelUtil.isEmptyIdentifierModel(child)) {
                        kids.add(child);
                        nKids++;
                    }
                }
                // nKids always equals kids.size(), so the array is sized exactly.
                wrapperParent.addChildren((WmiModel[]) kids.toArray(new WmiModel[nKids]), pi);
            }
        }

    }

    /**
     * Retrieves the MathDag for the model
     *
     * @return  the DAG generated from the model tree
     * @throws WmiNoReadAccessException  if the read operation can't be
     *         performed due to locking
     */
    public Dag toDag()
      throws WmiNoReadAccessException
    {
        // Without semantics there is no mapping back, so null is returned. Semantics can be set to
        // null, for example when populateWrapper clears ancestors.
        return (this.semantics !=  null ? this.semantics.toDag(this) : null);
    }

    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }


    /**
     * Retrieves an empty <code>WmiAttributeSet</code> object of the same type as
     * the class that owns the attribute set.
     *
     * @return An <code>WmiAttributeSet</code> object of an appropriate type for this object.
     */
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiMathActionAttributeSet();
    }

    /**
     * Determines the semantic meaning of this model. The semantic object is
     * used to map the model back into DAG form.
     *
     * @return The semantic object used by this model.
     */
    public WmiMathSemantics getSemantics()
    {
        return this.semantics;
    }

    /**
     * Returns the tag associated with this model
     */
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_ACTION;
    }

    /**
     * Determines if the model is visible on the screen. Note that this
     * method can query the document if the model is hidden, which requires
     * a read lock.
     *
     * @return <code>true</code> if the model is visible;
     *         <code>false</code>otherwise.
     * @throws WmiNoReadAccessException  if the query of the model
     *          fails because of locks on the document.
     */
    public boolean isVisible()
        throws WmiNoReadAccessException
    {
        boolean visible = true;
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            // A model with no document is treated as visible. Otherwise the document's hidden
            // state decides.
            visible = !doc.isHidden(this);
        }

        return visible;
    }

    public boolean useScriptSize(WmiModel child)
        throws WmiNoReadAccessException {
        // Children of an action are never switched to script size.
        return false;
    }

    public static class BuilderTable
    {
        private HashMap builders;

        public BuilderTable()
        {
            this.builders = new HashMap();
        }

        public void addBuilder(String key, WmiSpecialActionBuilder builder)
        {
            this.builders.put(key, builder);
        }

        public WmiSpecialActionBuilder getBuilder(String key)
        {
            String tKey = key;
            // Only the text before the first "(" is used as the key. For example, "plot(x)" looks
            // up "plot". A null key is passed through to the map unchanged.
            if ((key != null) && (key.indexOf("(") > -1))
            {
                tKey = key.substring(0, key.indexOf("("));
            }
            return (WmiSpecialActionBuilder)this.builders.get(tKey);
        }

        public boolean hasBuilder(String key)
        {
            String tKey = key;
            // This must strip the key exactly as getBuilder does, so that hasBuilder and
            // getBuilder agree.
            if ((key != null) && (key.indexOf("(") > -1))
            {
                tKey = key.substring(0, key.indexOf("("));
            }
            return this.builders.containsKey(tKey);
        }
    }

    public static class ActionTable {

        private HashMap actionTypeToTriggers;
        private HashMap actionTypeToCode;

        public ActionTable() {
            this.actionTypeToTriggers = new HashMap();
            this.actionTypeToCode = new HashMap();
        }

        public void addMapping(String actionType, String triggers, String code) {
            this.actionTypeToTriggers.put(actionType, triggers);
            this.actionTypeToCode.put(actionType, code);
        }

        public boolean isKnownAction(String actionType) {
            return (this.actionTypeToCode.containsKey(actionType));
        }

        public boolean isTrigger(String action, String triggerType) {
            Object triggerSet = this.actionTypeToTriggers.get(action);
            Set triggers = null;
            // Triggers are stored as one whitespace-separated string and parsed on first query.
            // The parsed set then replaces the string, so later calls reuse it. For example,
            // "double-click 0-enter-0" gives two triggers.
            if (triggerSet instanceof String) {
                StringTokenizer tok = new StringTokenizer((String)triggerSet);
                triggers = new HashSet();
                while (tok.hasMoreTokens()) {
                    triggers.add(tok.nextToken());
                }

                this.actionTypeToTriggers.put(action, triggers);
            }
            else {
                triggers = (Set)triggerSet;
            }
            return triggers.contains(triggerType);
        }

        public WmiMathActionCommand getActionCode(String action) {
            WmiMathActionCommand command = null;
            try {
                // The stored code is a class name. A new instance is created on every call, which
                // needs an accessible no-argument constructor. Failures are logged and return
                // null.
                Class actionClass = Class.forName((String)this.actionTypeToCode.get(action));
                command = (WmiMathActionCommand)actionClass.newInstance();
            } catch (InstantiationException e) {
                WmiErrorLog.log(e);
            } catch (IllegalAccessException e) {
                WmiErrorLog.log(e);
            } catch (ClassNotFoundException e) {
                WmiErrorLog.log(e);
            }
            return command;
        }
    }

    public interface WmiMathActionCommand {

        /**
         * Executes the action's command. It is assumed that the semantics of the model
         * on which this is being executed ensures that evaluation is possible
         */
        void execute(MouseEvent evt, WmiMathActionModel targetModel, int actionFlags);

    }

    public interface WmiSpecialActionBuilder
    {
        public WmiModel buildModel(Dag[] children, WmiMathDocumentModel docModel)
            throws WmiNoWriteAccessException;
    }
}
