package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.util.SearchAlgorithms;
import com.tallezo.util.WmiSearchException;
import com.tallezo.util.WmiSearchVisitor;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Class for utility functions that operate on Model objects. In general
 * the methods in here can be divided up into meaningful categories.
 * <ol>
 * <li> Functions that navigate the model hierarchy (ancestors, siblings, paths).
 * <li> Functions that convert between model tags and strings.
 * <li> The search functionality, which includes search by attribute, model
 * class, and model tag.
 * <li> Miscellaneous functions.
 * </ol>
 */
public class WmiModelUtil {

    /**
     * Adapts composite models to the generic child access of SearchAlgorithms. Read-access
     * failures are wrapped in WmiSearchException to pass through the generic search, and the
     * private search helpers below unwrap them again.
     */
    private static class ModelUtilChildOperation implements SearchAlgorithms.ChildOperation {

        private ModelUtilChildOperation() {
            super();
        }

        public Object getChild(Object model, int index) throws WmiSearchException {
            // The cast expects a composite; hasChildren reports which models qualify.
            WmiCompositeModel node = (WmiCompositeModel)model;
            WmiModel result = null;

            try {
                result = node.getChild(index);
            } catch (WmiNoReadAccessException nrae) {
                throw new WmiSearchException(nrae);
            }

            return result;
        }

        public int getChildCount(Object model) throws WmiSearchException {
            WmiCompositeModel node = (WmiCompositeModel)model;
            int result = 0;

            try {
                result = node.getChildCount();
            } catch (WmiNoReadAccessException nrae) {
                throw new WmiSearchException(nrae);
            }

            return result;
        }

        public boolean hasChildren(Object model) {
            // Only composites report children, so every leaf ends its branch.
            return model instanceof WmiCompositeModel;
        }

    }

    /**
     * Serves children in traversal order. getChildCount is inherited, so the plain child count
     * bounds the traversal-order indices.
     */
    private static class ModelUtilTraversalOrderedChildOperation extends ModelUtilChildOperation {

        private ModelUtilTraversalOrderedChildOperation() {
            super();
        }

        public Object getChild(Object model, int index) throws WmiSearchException {
            WmiCompositeModel node = (WmiCompositeModel)model;
            WmiModel result = null;

            try {
                result = node.getChildInTraversalOrder(index);
            } catch (WmiNoReadAccessException nrae) {
                throw new WmiSearchException(nrae);
            }

            return result;
        }

    }

    private static class ModelUtilParentOperation implements SearchAlgorithms.ParentOperation {
        public Object getParent(Object model) throws WmiSearchException {
            WmiModel node = (WmiModel)model;
            WmiModel result = null;

            try {
                result = node.getParent();
            } catch (WmiNoReadAccessException nrae) {
                throw new WmiSearchException(nrae);
            }

            return result;
        }
    }

    /**
     * Matches instances of toMatch, excluding the given model by identity; a null model excludes
     * nothing. A null candidate never matches, since isInstance rejects null.
     */
    private static class ModelUtilClassMatch implements SearchAlgorithms.MatchCondition {
        private WmiModel model = null;
        private Class toMatch = null;

        private ModelUtilClassMatch(WmiModel model, Class toMatch) {
            super();
            this.model = model;
            this.toMatch = toMatch;
        }

        public boolean matchesCondition(Object candidate) {
            if (model != null && model == candidate) {
                return false;
            }

            if (!toMatch.isInstance(candidate)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Matches anything that is not an instance of toMatch; with WmiCompositeModel.class this
     * selects leaves. Being the negation of isInstance, it matches a null candidate.
     */
    private static class ModelUtilClassNotMatch implements SearchAlgorithms.MatchCondition {
        private Class toMatch = null;

        private ModelUtilClassNotMatch(Class toMatch) {
            super();
            this.toMatch = toMatch;
        }

        public boolean matchesCondition(Object candidate) {
            if (toMatch.isInstance(candidate)) {
                return false;
            }

            return true;
        }
    }

    /**
     * Tags are compared by identity. Non-models and the origin never match.
     */
    private static class ModelUtilTagMatch implements SearchAlgorithms.MatchCondition {
        private WmiModel origin = null;
        private WmiModelTag tag = null;

        private ModelUtilTagMatch(WmiModel origin, WmiModelTag tag) {
            super();
            this.origin = origin;
            this.tag = tag;
        }

        public boolean matchesCondition(Object candidate) {
            if (candidate instanceof WmiModel) {
                WmiModel model = (WmiModel)candidate;
                if (model != origin && model.getTag() == tag) {
                    return true;
                }
            }

            return false;
        }

    }
    
    private static class ModelUtilTagsMatch implements SearchAlgorithms.MatchCondition {
        private WmiModel origin = null;
        private WmiModelTag[] tags = null;

        private ModelUtilTagsMatch(WmiModel origin, WmiModelTag[] tag) {
            super();
            this.origin = origin;
            this.tags = tag;
        }

        public boolean matchesCondition(Object candidate) {
            boolean result = false;
            
            for (int i = 0; i < this.tags.length; i++) {
	            // The origin test runs first, so the origin is rejected before it is cast. An
	            // empty tags array matches nothing.
	            result |= candidate != origin && ((WmiModel)candidate).getTag() == this.tags[i];
	            
	            if (result) {
	            	break;
	            }
            }
            return result;
        }

    }

    private static class ModelUtilAttributeMatch implements SearchAlgorithms.MatchCondition {
        private WmiModel origin = null;
        private Object attribute = null;
        private Object value = null;

        /**
         * Create a condition that tests whether or not a model's
         * attribute matches a given value.
         * @param origin The starting model. Cannot satisfy the
         * condition.
         * @param attribute The attribute used as a test.
         * @param value The value the attribute should be
         * equal to in order for the condition to be satisfied.
         */
        private ModelUtilAttributeMatch(WmiModel origin, Object attribute, Object value) {
            super();
            this.origin = origin;
            this.attribute = attribute;
            this.value = value;
        }

        /**
         * Checks to see if the candidate satisfies the condition. This
         * condition is satisfied if the candidate is not the same object
         * as our starting point, has an attribute, and that attribute
         * is equal to the value we are given.
         */
        public boolean matchesCondition(Object candidate) {
            boolean match = false;

            if (candidate != origin) {
                WmiModel model = (WmiModel)candidate;
                try {
                    WmiAttributeSet attribs = model.getAttributesForRead();
                    Object aValue = attribs.getAttribute(this.attribute);

                    // Compared with equals on the stored value, so a missing attribute never
                    // matches, even when value is null.
                    if (aValue != null && aValue.equals(this.value)) {
                        match = true;
                    }
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                }
            }

            return match;
        }
    }

    private static class ModelUtilAttributeFind implements SearchAlgorithms.MatchCondition {
        private WmiModel origin = null;
        private Object attribute = null;

        /**
         * Create a condition that tests whether or not a given model has a
         * non-null value for a requested attribute.
         * @param origin The starting model. Cannot satisfy the
         * condition.
         * @param attribute The attribute used as a test.
         */
        private ModelUtilAttributeFind(WmiModel origin, Object attribute) {
            super();
            this.origin = origin;
            this.attribute = attribute;
        }

        /**
         * Checks to see if the candidate satisfies the condition. This
         * condition is satisfied if the candidate is not the same object
         * as our starting point and the candidate has an attribute set
         * for the request attribute.
         */
        public boolean matchesCondition(Object candidate) {

            boolean match = false;

            if (candidate != origin) {
                WmiModel model = (WmiModel)candidate;
                try {
                    WmiAttributeSet attribs =
                        model.getAttributesForRead();

                    if (attribs != null) {
                        Object aValue = attribs.getAttribute(this.attribute);

                        // Any non-null value matches, whatever it is.
                        if (aValue != null) {
                            match = true;
                        }
                    }
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                }
            }

            return match;
        }
    }

    /**
     * Matches only the exact object toMatch; ancestry is tested by identity.
     */
    private static class ModelUtilEqualityMatch implements SearchAlgorithms.MatchCondition {

        private WmiModel toMatch = null;

        private ModelUtilEqualityMatch(WmiModel toMatch) {
            super();
            this.toMatch = toMatch;
        }

        public boolean matchesCondition(Object candidate) {
            if (candidate == toMatch) {
                return true;
            }

            return false;
        }

    }

    /**
     * Only static members; never instantiated.
     */
    private WmiModelUtil() {
    }

    /**
     * The operation objects hold no state, so one shared instance of each serves every search.
     */
    private static ModelUtilChildOperation defaultChildOp = new ModelUtilChildOperation();

    private static ModelUtilTraversalOrderedChildOperation traversalChildOp =
        new ModelUtilTraversalOrderedChildOperation();


    private static ModelUtilParentOperation parentOp = new ModelUtilParentOperation();

    /**
     * Copy all the styles in documentModel into an HashMap.
     * @param documentModel The document to copy styles from.
     * @param family The style name family to copy.
     * @param styles The style list to populate with the copied styles. The keys are style names,
     * the values are the corresponding styles.
     */
    public static void copyStyleMap(WmiMathDocumentModel documentModel, int family, HashMap styles)
        throws WmiNoReadAccessException {
        Iterator styleName = documentModel.getStyleNames(family);
        while (styleName.hasNext()) {
            Object name = styleName.next();
            // An existing entry under the same name is replaced. Names are looked up by their
            // string form.
            styles.put(name, documentModel.getStyle(family, name.toString()));
        }
    }

    public static WmiModelPath createPathToModel(WmiModelPosition startPos, WmiModelTag[] modelTagSequence, boolean atStart)
        throws WmiNoReadAccessException {

        WmiModelPosition modelPosn = expandModelPosition(startPos, modelTagSequence, atStart);
        return new WmiModelPath(modelPosn);
    }


    public static WmiModelPosition expandModelPosition(WmiModelPosition startPos, WmiModelTag[] modelTagSequence, boolean atStart)
        throws WmiNoReadAccessException {

        // Returns startPos unchanged when neither the start model nor any ancestor carries one of
        // the tags.
        WmiModelPosition newPosition = startPos;

        WmiModel startModel = startPos.getModel();
        WmiModelTag startTag = startModel.getTag();
        WmiModel matchModel = null;

        // The start model itself counts as a match before any ancestor is tried.
        for (int i = 0; i < modelTagSequence.length && matchModel == null; i++) {
            if (startTag == modelTagSequence[i]) {
                matchModel = startModel;
            }
        }

        if (matchModel == null) {
            // The array overload tries the tags in array order, so an earlier tag on a distant
            // ancestor wins over a later tag on a nearer one.
            matchModel = (WmiModel)findAncestorOfTag(startModel, modelTagSequence); // start with parent
        }

        if (matchModel != null) {
            // When atStart is false the offset is -1, the same value mapEndOfCompositeModel uses
            // for the end of a leaf.
            newPosition = new WmiModelPosition(matchModel, atStart ? 0 : -1);
        }

        return newPosition;
    }


    /**
     * Find the inidex of an item that is either the model itself or a direct child that is an ancestor of the
     * model. This can be used to map the path from a root model to a nested model along
     * the path, thereby getting indices that one can step down with.
     * @param root The root of the search.
     * @param searchModel The model to find the index below.
     * @return The position of the child containing searchModel or searchModel, if searchModel is a direct child.
     */
    public static int ancestorIndexOf(WmiCompositeModel root, WmiModel searchModel)
        throws WmiNoReadAccessException {
        // Climbs from searchModel to the model whose parent is root, then returns that model's
        // index in root. Example: for R > A > B > C with A at index 2 of R, the result is 2 for A,
        // B or C. root itself gives 0.
        int index = -1;
        if (root == searchModel) {
            index = 0;
        } else {
            WmiModel searchForParent = searchModel;
            WmiCompositeModel searchForParentParent = searchForParent.getParent();
            while (searchForParentParent != root && searchForParentParent != null) {
                searchForParent = searchForParent.getParent();
                searchForParentParent = searchForParent.getParent();
            }
            index = searchForParentParent.indexOf(searchForParent);
        }
        return index;
    }


    /**
     * Get the path to the beginning of model sub-tree underneath the composite model
     * in question.
     * return The path to the leftmost-topmost child.
     */
    public static WmiModelPath mapBeginningOfCompositeModel(WmiCompositeModel composite)
        throws WmiNoReadAccessException {
        // The path starts at composite and gets one 0 per level. When the descent reaches a leaf,
        // an extra 0 is pushed as the offset inside it. An empty composite ends the path with no
        // offset. Example: composite > row > text gives 0 (row), 0 (text), 0 (offset).
        WmiModelPath path = new WmiModelPath(composite);
        WmiCompositeModel finalResult = composite;
        WmiModel child = null;
        WmiCompositeModel newParent = null;
        while (finalResult != null && finalResult.getChildCount() > 0) {
            path.push(0);
            child = finalResult.getChild(0);
            if (child instanceof WmiCompositeModel) {
                newParent = (WmiCompositeModel)child;
            } else {
                newParent = null;
                path.push(0);
            }
            finalResult = newParent;
        }
        return path;
    }


    /**
     * Get the path to the end of model sub-tree underneath the composite model
     * in question.
     * return The path to the rightmost child.
     */
    public static WmiModelPath mapEndOfCompositeModel(WmiCompositeModel composite)
        throws WmiNoReadAccessException {
        // Same descent, but along last children. A leaf ends the path with -1 as its offset.
        // Example: a composite with three children, the last a leaf, gives 2, -1.
        WmiModelPath path = new WmiModelPath(composite);
        WmiCompositeModel finalResult = composite;
        WmiModel child = null;
        WmiCompositeModel newParent = null;
        while (finalResult != null && finalResult.getChildCount() > 0) {
            int endPos = finalResult.getChildCount() - 1;
            path.push(endPos);
            child = finalResult.getChild(endPos);
            if (child instanceof WmiCompositeModel) {
                newParent = (WmiCompositeModel)child;
            } else {
                newParent = null;
                path.push(-1);
            }
            finalResult = newParent;
        }
        return path;
    }


    /**
     * Split the model at position <code>pos</code>. <code>pos</code>
     * should be between <code>0</code> and
     * <em>length</em> of the <code>WmiModel</code>. The model is fractured into two
     * models, both placed into the parent composite.
     *
     * @param pos  the position to split the model at
     * @return the index in the parent at which the fracture occurs, or -1
     */
    public static int splitModel(WmiModel model, int pos)
        throws WmiModelIndexOutOfBoundsException, WmiNoReadAccessException, WmiNoWriteAccessException {
        // The result is the parent index where the right-hand part starts. pos 0 splits nothing
        // and returns the model's own index. A pos at or beyond the length (the child count for a
        // composite) also splits nothing and returns the index just after the model. Example: a
        // text model of length 5 at index 3 gives 3 for pos 0, 4 after a split for pos 2, and 4
        // without a split for pos 5.
        int fracturePosition = -1;
        WmiCompositeModel parent = model.getParent();
        int modelIndex = parent.indexOf(model);

        // A model its parent does not list leaves the result at -1.
        if (modelIndex >= 0) {
            if (model instanceof WmiTextModel) {
                WmiTextModel textModel = (WmiTextModel)model;

                // there's no point in splitting at offset 0, so only do this
                // if the offset is a non-zero value.
                if (pos > 0) {
                    modelIndex++;
                    if (pos < textModel.getLength()) {
                        textModel.splitModel(pos);
                    }
                }
                fracturePosition = modelIndex;
            } else {
                // Leaves that are neither text nor composite are never split; a pos above 0 just
                // points past them.
                if (pos > 0) {
                    modelIndex++;
                    // For a composite, pos counts children, not characters.
                    if ((model instanceof WmiCompositeModel) && (pos < ((WmiCompositeModel)model).getChildCount())) {
                        ((WmiCompositeModel)model).splitModel(pos);
                    }
                }
                fracturePosition = modelIndex;
            }
        }
        return fracturePosition;
    }


    /**
     * Take in a String with the tag name and return the corresponding
     * WmiModelTag. If the input string does not match any tag, return
     * null.
     */
    public static WmiModelTag getTagForString(String string) {
        WmiModelTag answer = null;
        // The loop does not stop at a match, so if two tags shared a name, the last one in
        // ALL_MATHDOC_TAGS would be returned. A null string never matches.
        for (int i = 0; i < WmiModelTag.ALL_MATHDOC_TAGS.length; i++) {
            if (WmiModelTag.ALL_MATHDOC_TAGS[i].getName().equals(string)) {
                answer = WmiModelTag.ALL_MATHDOC_TAGS[i];
            }
        }
        return answer;
    }


    /**
     * Performs a test to determine whether the two model positions share
     * a common ancestor with matching tag.
     * @param model1 Model representing the first position.
     * @param model2 Model representing the second position.
     * @param tag The tag to search for. One of the parents must match
     * this tag, and be shared in common to both parents in order for the method
     * to return true.
     */
    public static boolean shareAncestorOfTag(WmiModel model1, WmiModel model2, WmiModelTag tag) throws WmiNoReadAccessException {
        // Only the nearest ancestor with the tag is compared for each model, so two models under
        // one outer ancestor but different inner ones give false. If neither model has such an
        // ancestor, both lookups give null and the result is true.
        WmiModel parent1 = (WmiModel)findAncestorOfTag(model1, tag);
        WmiModel parent2 = (WmiModel)findAncestorOfTag(model2, tag);
        if (parent1 == parent2) {
            return true;
        }
        return false;
    }

    /**
     * Find out if a model position is at offset 0 and, for math models, the model is the first
     * child in traversal order at every enclosing math level.
     * @param modelPos The current model position.
     * @return true if this model position is one of these points.
     */
    public static boolean isLeftmostPosition(WmiModelPosition modelPos)
        throws WmiNoReadAccessException {
        boolean isLeftmost = false;
        WmiModel model = null;
        int offset = -1;
        // A null position, or one without a model, is never leftmost; only offset 0 qualifies.
        if (modelPos != null) {
            model = modelPos.getModel();
            offset = modelPos.getOffset();
        }
        if (model != null && offset == 0) {
            isLeftmost = true;
            if (model instanceof WmiMathModel) {
                WmiCompositeModel parent = model.getParent();
                // Climbs only while the enclosing model is a math model. The first non-math
                // ancestor ends the check with the result still true.
                while (parent instanceof WmiMathModel) {
                    if (parent.getChildInTraversalOrder(0) != model) {
                        isLeftmost = false;
                        break;
                    }
                    model = parent;
                    parent = parent.getParent();
                }
            }
        }
        return isLeftmost;
    }

    /**
     * Find an ancestor of the model given that is an instance of the passed in class.
     * @param startingModel The model that we search from.
     * @param modelClass The class to search for.
     * @return The first ancestor found. If none exist, then null.
     */
    public static WmiCompositeModel findAncestorOfClass(WmiModel startingModel, Class modelClass)
        throws WmiNoReadAccessException {

        // Starts at the parent, so startingModel itself is never returned even if it is an
        // instance of modelClass.
        WmiCompositeModel p = startingModel.getParent();

        while (p != null && !modelClass.isInstance(p)) {
            p = p.getParent();
        }

        return p;
    }


    /**
     * Find an ancestor of a model given a particular tag (element type). If
     * no ancestor matches the tag, then the method returns null.
     * @param startingModel The model that we search from.
     * @param tag The tag to search for.
     * @return The first ancestor found. If none exist that satisfy the
     * tag constraint, then the method returns null.
     */
    public static WmiCompositeModel findAncestorOfTag(WmiModel startingModel, WmiModelTag tag)
        throws WmiNoReadAccessException {

        // A null start model gives null. The model itself is never matched, since the search
        // begins at its parent.
        WmiCompositeModel p = startingModel != null ? startingModel.getParent() : null;

        // Tags are compared by identity.
        while (p != null && p.getTag() != tag) {
            p = p.getParent();
        }

        return p;
    }


    public static WmiCompositeModel findAncestorOfTag(WmiModel startingModel, WmiModelTag tag[])
        throws WmiNoReadAccessException {

        // Tags are tried in array order, not by nearness. Example: with tags {A, B}, a parent
        // tagged B and a grandparent tagged A, this returns the grandparent, while
        // findAncestorOfTags returns the parent.
        WmiCompositeModel foundModel = null;

        for (int i = 0; i < tag.length && foundModel == null; i++) {
            foundModel = findAncestorOfTag(startingModel, tag[i]);
        }

        return foundModel;
    }

	
	/**
	 * This method is similar to findAncestorOfTag except that it returns the nearest
	 * ancestor whose tag is a member of the tag set provided.
	 */
	public static WmiCompositeModel findAncestorOfTags(WmiModel startingModel, WmiModelTag[] tag)
		throws WmiNoReadAccessException {
		
		// Recurses once per ancestor level. An empty tag array climbs to the top and returns null.
		WmiCompositeModel foundModel = null;
		
		if (startingModel != null) {
			WmiCompositeModel parent = startingModel.getParent();
			if (parent != null) {
				WmiModelTag parentTag = parent.getTag();
				for (int i = 0; i < tag.length && foundModel == null; i++) {
					if (parentTag == tag[i]) {
						foundModel = parent;
					}
				}
				
				if (foundModel == null) {
					foundModel = findAncestorOfTags(parent, tag);
				}
					
			}
		}
		
		return foundModel;
	}


    //
    // Util Methods:
    //

    /**
     * Find an ancestor of a model given an attribute name and an attribute
     * value. If no ancestor matches using the attribute name and value, then
     * the method returns null. This is essentially applying is a filter based
     * on the attributes.
     * @param startingModel The model that we search from.
     * @param attribute The attribute name to apply to the search.
     * @param value The value that the attribute should match.
     * @return The first ancestor found. If none exist that satisfy the
     * attribute||value constraint, then the method returns null.
     */
    public static WmiModel findAncestorWithAttribute(WmiModel startingModel, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition c =
            new ModelUtilAttributeMatch(startingModel, attribute, value);

        return parentSearch(startingModel, c);
    }


    /**
     * Find an ancestor of a model given an attribute name, ignoring values.
     * If no ancestor matches this criterion, then the method returns null.
     * This is essentially applying is a filter based on the attributes.
     * @param startingModel The model that we search from.
     * @param attribute The attribute name that we are searching for. Does not
     * matter what the corresponding value is.
     * @return The first ancestor found. If none exist that satisfy the
     * search constraint, then the method returns null.
     */
    public static WmiModel findAncestorWithAttribute(WmiModel startingModel, Object attribute)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition c =
            new ModelUtilAttributeFind(startingModel, attribute);

        return parentSearch(startingModel, c);
    }


    /**
     * Find out if a given model is an ancestor. It is not an ancestor if
     * we are given the same model object.
     *
     * @param ancestor The model that we assume is an ancestor
     * @param p The leaf node model that we are searching from.
     * @return true if the ancestor is actually an ancestor and not the
     * same model given.
     */
    public static boolean isModelAncestorOfModel(WmiModel ancestor, WmiModel p)
        throws WmiNoReadAccessException {

        WmiCompositeModel searchResult = null;

        // Don't search at all if the models are the same;
        // we don't want to match to ourselves.
        if (ancestor != p) {

            // Walks up from p and matches when it meets ancestor by identity.
            SearchAlgorithms.MatchCondition c =
                new ModelUtilEqualityMatch(ancestor);

            searchResult = parentSearch(p, c);
        }

        if (searchResult != null) {
            return true;
        }

        return false;
    }


    /**
     * Return whether the model is an empty identifier model.
     * If an identifier is not empty, then returns false.
     */
    public static boolean isEmptyIdentifierModel(WmiModel model)
        throws WmiNoReadAccessException {

        boolean emptyIdent = false;
        int length = 0;
        if (model instanceof WmiIdentifierModel) {
            length = ((WmiIdentifierModel)model).getLength();
            if (length == 0) {
                emptyIdent = true;
            }
        }
        return emptyIdent;
    }


    /**
     * Traverse from a starting position model, to find the paragraph
     * ancestor. If no paragraph ancestor is found, then return null.
     *
     * @param p A start model.
     * @return The paragraph ancestor of the start model. If no paragraph
     * ancestor is found, then returns null.
     */
    public static WmiCompositeModel findParentParagraph(WmiModel p)
        throws WmiNoReadAccessException {

        WmiCompositeModel paragraph = null;

        WmiCompositeModel cursor = p.getParent();
        while (cursor != null) {
            if (cursor instanceof WmiParagraphModel) {
                paragraph = cursor;
                break;
            }
            cursor = cursor.getParent();
        }
        return paragraph;
    }


    /**
     * Search through descendants of a given model until we find the first that matches
     * the test for the given class.
     */
    public static WmiModel findFirstDescendantOfClass(WmiModel p, Class c)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition conditon =
            new ModelUtilClassMatch(p, c);

        // p is passed as origin, so the starting model is excluded even when it matches. dir 1
        // gives the first match and -1 the last.
        return depthFirstSearch(p, defaultChildOp, conditon, 1);
    }

    /**
     * Search through descendants of a given model until we find the first that matches
     * a given model tag.
     */
    public static WmiModel findFirstDescendantOfTag(WmiModel p, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition conditon =
            new ModelUtilTagMatch(p, tag);

        return depthFirstSearch(p, defaultChildOp, conditon, 1);
    }
    
    public static WmiModel findFirstDescendantOfTag(WmiModel p, WmiModelTag tags[])
    	throws WmiNoReadAccessException {
    	
    	 SearchAlgorithms.MatchCondition conditon =
	        new ModelUtilTagsMatch(p, tags);
    	 
    	 return depthFirstSearch(p, defaultChildOp, conditon, 1);
    }

    /**
     * Search through descendants of a given model until we find the last that matches
     * a given model tag.
     */
    public static WmiModel findLastDescendantOfTag(WmiModel p, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition conditon =
            new ModelUtilTagMatch(p, tag);

        return depthFirstSearch(p, defaultChildOp, conditon, -1);
    }


    /**
     * Search through descendants of a given model until we find the first that has
     * a given attribute set
     */
    public static WmiModel findFirstDescendantWithAttribute(WmiModel p, Object attribute)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeFind(p, attribute);

        return depthFirstSearch(p, defaultChildOp, condition, 1);
    }

    /**
     * Search through descendants of a given model until we find the first that matches
     * a given attribute and value
     */
    public static WmiModel findFirstDescendantWithAttribute(WmiModel p, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(p, attribute, value);

        return depthFirstSearch(p, defaultChildOp, condition, 1);
    }
    
    public static WmiModel findLastDescendantWithAttribute(WmiModel p, Object attribute, Object value)
    	throws WmiNoReadAccessException {
    	
    	SearchAlgorithms.MatchCondition condition =
    		new ModelUtilAttributeMatch(p, attribute, value);
    	
    	return depthFirstSearch(p, defaultChildOp, condition, -1);
    }

    /**
     * Search for the first leaf of the model.
     */
    public static WmiModel findFirstDescendantLeaf(WmiCompositeModel p)
        throws WmiNoReadAccessException {

        // The starting composite cannot match because it is a composite itself.
        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassNotMatch(WmiCompositeModel.class);

        return depthFirstSearch(p, defaultChildOp, condition, 1);
    }


    /**
     * Search for the last leaf of a model.
     */
    public static WmiModel findLastDescendantLeaf(WmiCompositeModel p)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassNotMatch(WmiCompositeModel.class);

        return depthFirstSearch(p, defaultChildOp, condition, -1);
    }


    /**
     * Search for the next leaf of a model, given the starting point. This is a model traversal
     * first look at children (i.e. top down) and then lateral neighbours (i.e. left to right)
     * and then back up to parents neighbours (i.e. uplevel left to right) to allow traversal up to the
     * model's top, and then onto the next top-level sibling.
     */
    public static WmiModel findNextDescendantLeaf(WmiCompositeModel root, WmiModel reference)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassNotMatch(WmiCompositeModel.class);

        // The reference itself is never tested; the search begins with its neighbour.
        return searchFromReference(root, reference, condition, 1);
    }


    /**
     * Search for the previous leaf of a model, given the starting point. This is a model traversal
     * first look at children (i.e. top down) and then lateral neighbours (i.e. right to left)
     * and then back up to parents neighbours (i.e. uplevel right to left) to allow traversal up to the
     * model's top, and then onto the previous top-level sibling.
     */
    public static WmiModel findPreviousDescendantLeaf(WmiCompositeModel root, WmiModel reference)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassNotMatch(WmiCompositeModel.class);

        return searchFromReference(root, reference, condition, -1);
    }


    /**
     * Find the first descendant in traversal order of a given tag, starting at the parent node.
     */
    public static WmiModel findFirstTraversalOrderedDescendantOfTag(WmiModel node, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(node, tag);

        return depthFirstSearch(node, traversalChildOp, condition, 1);
    }


    /**
     * Find the last descendant in traversal order of a given tag, starting at the parent node.
     */
    public static WmiModel findLastTraversalOrderedDescendantOfTag(WmiModel node, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(node, tag);

        return depthFirstSearch(node, traversalChildOp, condition, -1);
    }


    /**
     * Find the first descendant in traversal order that has a given attribute/value set,
     * starting at the parent node.
     */
    public static WmiModel findFirstTraversalOrderedDescendantWithAttribute(WmiModel node, Object key, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(node, key, value);

        return depthFirstSearch(node, traversalChildOp, condition, 1);
    }


    /**
     * Find the last descendant in traversal order that has a given attribute/value set,
     * starting at the parent node.
     */
    public static WmiModel findLastTraversalOrderedDescendantWithAttribute(WmiModel node, Object key, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(node, key, value);

        return depthFirstSearch(node, traversalChildOp, condition, -1);
    }

    //////////////////////////////////////////////////////////////////////////
    // Search strategies, which search across the model hierachy for the first
    // object to match a condition, starting with a reference point.
    //////////////////////////////////////////////////////////////////////////

    /**
     * Find the first model (standard call order, depth first traversal) that matches a given
     * Java class. The reference model will not be matched by the search.
     */
    public static WmiModel findNextModel(WmiModel root, WmiModel reference, Class modelClass)
        throws WmiNoReadAccessException {
        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassMatch(reference, modelClass);

        return searchFromReference(root, reference, condition, 1);
    }


    /**
     * Find the first model (standard call order, depth first traversal) that matches a given
     * model tag start position. The reference model will not be matched by the search.
     */
    public static WmiModel findNextModel(WmiModel root, WmiModel reference, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(reference, tag);

        return searchFromReference(root, reference, condition, 1);
    }

    public static WmiModel findNextModel(WmiModel root, WmiModel reference, WmiModelTag tag[])
		throws WmiNoReadAccessException {

    	SearchAlgorithms.MatchCondition condition =
    		new ModelUtilTagsMatch(reference, tag);

    	return searchFromReference(root, reference, condition, 1);
    }

    public static WmiModel findNextModelWithAttribute(WmiModel root, WmiModel reference, Object key, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, key, value);

        return searchFromReference(root, reference, condition, 1);
    }


    public static WmiModel findNextModelWithAttribute(WmiModel root, WmiModel reference, Object key)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeFind(reference, key);

        return searchFromReference(root, reference, condition, 1);
    }


    public static WmiModel findNextModel(WmiModel root, WmiModel reference, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, attribute, value);

        return searchFromReference(root, reference, condition, 1);
    }


    /**
     * Find the first model (standard call order, depth first traversal) that matches a given
     * Java class start position running in reverse. The reference model will not be matched by the search.
     */
    public static WmiModel findPreviousModel(WmiModel root, WmiModel reference, Class modelClass)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilClassMatch(reference, modelClass);

        return searchFromReference(root, reference, condition, -1);
    }


    /**
     * Find the first model (standard call order, depth first traversal) that matches a given
     * model tag start position runing in reverse. The reference model will not be matched by the search.
     */
    public static WmiModel findPreviousModel(WmiModel root, WmiModel reference, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(reference, tag);

        return searchFromReference(root, reference, condition, -1);
    }


    /**
     * Find the first model (standard call order, depth first traversal) that matches a given
     * attribute/value start position running in reverse. The reference model will not be matched by the search.
     */
    public static WmiModel findPreviousModel(WmiModel root, WmiModel reference, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, attribute, value);

        return searchFromReference(root, reference, condition, -1);
    }

    /**
     * Find the next model in traversal order that matches a given model tag.
     */
    public static WmiModel findNextTraversalOrderedModel(WmiModel root, WmiModel reference, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(reference, tag);

        return searchFromTraversalOrderedReference(root, reference, condition, 1);
    }

    /**
     * Find the next model in traversal order that matches one of the given model tags.
     */
    public static WmiModel findNextTraversalOrderedModel(WmiModel root, WmiModel reference, WmiModelTag tag[])
		throws WmiNoReadAccessException {
	
		SearchAlgorithms.MatchCondition condition =
			new ModelUtilTagsMatch(reference, tag);
	
		return searchFromTraversalOrderedReference(root, reference, condition, 1);
	}


    /**
     * Find the next model in traversal order that matches a given attribute/value pair.
     */
    public static WmiModel findNextTraversalOrderedModel(WmiModel root, WmiModel reference, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, attribute, value);

        return searchFromTraversalOrderedReference(root, reference, condition, 1);
    }

    public static WmiModel findNextTraversalOrderedModelWithAttribute(WmiModel root, WmiModel reference, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, attribute, value);

        return searchFromTraversalOrderedReference(root, reference, condition, 1);
    }

    public static WmiModel findNextTraversalOrderedModelWithAttribute(WmiModel root, WmiModel reference, Object key)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeFind(reference, key);

        return searchFromTraversalOrderedReference(root, reference, condition, 1);
    }


    /**
     * Find the previous model in traversal order that matches a given model tag.
     */
    public static WmiModel findPreviousTraversalOrderedModel(WmiModel root, WmiModel reference, WmiModelTag tag)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilTagMatch(reference, tag);

        return searchFromTraversalOrderedReference(root, reference, condition, -1);
    }
    
    public static WmiModel findPreviousTraversalOrderedModel(WmiModel root, WmiModel reference, WmiModelTag tag[])
    throws WmiNoReadAccessException {

    	SearchAlgorithms.MatchCondition condition =
    		new ModelUtilTagsMatch(reference, tag);

    	return searchFromTraversalOrderedReference(root, reference, condition, -1);
    }


    /**
     * Find the previous model in traversal order that matches a given attribute/value pair.
     */
    public static WmiModel findPreviousTraversalOrderedModel(WmiModel root, WmiModel reference, Object attribute, Object value)
        throws WmiNoReadAccessException {

        SearchAlgorithms.MatchCondition condition =
            new ModelUtilAttributeMatch(reference, attribute, value);

        return searchFromTraversalOrderedReference(root, reference, condition, -1);
    }


    /**
     * Collect all the models matching <code>searchTag</code> from <code>rootModel</code>.
     * @param rootModel  The model from which the search will take place.
     * @param searchTag  The tag to search for.
     * @param collection A <code>Collection</code> object that will contain the models found
     * during the search.  The order of the models is not guaranteed.
     * @exception IllegalArgumentException  thrown if <code>collection</code> is <code>null</code>
     */
    public static void collectModels(WmiModel rootModel,
        WmiModelTag searchTag, Collection collection)
        throws WmiNoReadAccessException {

        collectModels(rootModel, searchTag, collection, null);
    }


    /**
     * Collect all the models matching <code>searchTag</code> from <code>rootModel</code>.  Terminate the
     * search when a model with <code>terminateTag</code> is found.
     * @param rootModel  The model from which the search will take place.
     * @param searchTag  The tag to search for.
     * @param collection A <code>Collection</code> object that will contain the models found
     * during the search.  The order of the models is not guaranteed.
     * @param terminateTag  Search will halt if a model with this tag is found.
     */
    public static void collectModels(WmiModel rootModel, WmiModelTag searchTag, Collection collection, WmiModelTag terminateTag)
        throws WmiNoReadAccessException {

        // Checked before any visiting, so a null collection fails without touching the model.
        if (collection == null) {
            throw new IllegalArgumentException();
        }

        // rootModel is the origin of both the search and stop conditions, so the root is never
        // collected and never stops the search by itself.
        visitModelsWithConditions(rootModel, new WmiModelCollector(collection), searchTag, terminateTag);
    }

    /**
     * Collect all the models matching <code>searchClass</code> from <code>rootModel</code>.
     * @param rootModel  The model from which the search will take place.
     * @param searchClass  The class to search for.
     * @param collection A <code>Collection</code> object that will contain the models found
     * during the search.  The order of the models is not guaranteed.
     * @exception IllegalArgumentException  thrown if <code>collection</code> is <code>null</code>
     */
    public static void collectModels(WmiModel rootModel,
        Class searchClass, Collection collection)
        throws WmiNoReadAccessException {

        collectModels(rootModel, searchClass, collection, null);
    }


    /**
     * Collect all the models matching <code>searchClass</code> from <code>rootModel</code>.  Terminate the
     * search when a model of <code>terminateClass</code> is found.
     * @param rootModel  The model from which the search will take place.
     * @param searchClass  The class to search for.
     * @param collection A <code>Collection</code> object that will contain the models found
     * during the search.  The order of the models is not guaranteed.
     * @param terminateClass  Search will halt if a model of this class is found.
     */
    public static void collectModels(WmiModel rootModel, Class searchClass, Collection collection, Class terminateClass)
        throws WmiNoReadAccessException {

        if (collection == null) {
            throw new IllegalArgumentException();
        }

        visitModelsWithConditions(rootModel, new WmiModelCollector(collection), searchClass, terminateClass);
    }
    
    private static void visitModelsWithConditions(WmiModel rootModel, WmiSearchVisitor visitor, Object search, Object terminate)
        throws WmiNoReadAccessException {
        // Each of search and terminate may be a WmiModelTag, a Class or null; any other type is
        // treated like null.
        SearchAlgorithms.MatchCondition conditon = null;

        if (search instanceof WmiModelTag) {
            conditon = new ModelUtilTagMatch(rootModel, (WmiModelTag)search);
        } else if (search instanceof Class) {
            conditon = new ModelUtilClassMatch(rootModel, (Class)search);
        }

        SearchAlgorithms.MatchCondition stop = null;

        if (terminate instanceof WmiModelTag) {
            stop = new ModelUtilTagMatch(rootModel, (WmiModelTag)terminate);
        } else if (terminate instanceof Class) {
            stop = new ModelUtilClassMatch(rootModel, (Class)terminate);
        }

        try {
            SearchAlgorithms.depthFirstVisit(rootModel, defaultChildOp, conditon, stop, 1, visitor);
        } catch (WmiSearchException e) {
            // Only read-access failures are rethrown. Any other originating exception ends the
            // visit quietly.
            Exception keep = e.getOriginatingException();
            if (keep instanceof WmiNoReadAccessException) {
                throw (WmiNoReadAccessException)keep;
            }
        }
    }

    public static void visitModels(WmiModel rootModel, WmiSearchVisitor visitor)
        throws WmiNoReadAccessException {

        visitModelsWithConditions(rootModel, visitor, null, null);
    }

    public static void visitModels(WmiModel rootModel, WmiSearchVisitor visitor, WmiModelTag search)
        throws WmiNoReadAccessException {

        visitModelsWithConditions(rootModel, visitor, search, null);
    }

    public static void visitModels(WmiModel rootModel, WmiSearchVisitor visitor, WmiModelTag search, WmiModelTag terminate)
        throws WmiNoReadAccessException {

        visitModelsWithConditions(rootModel, visitor, search, terminate);
    }

    public static WmiModel commonParent(WmiModelPosition pos1, WmiModelPosition pos2)
        throws WmiNoReadAccessException {

        return commonParent(pos1.getModel(), pos2.getModel());
    }


    /**
     * Given two models, find the first common parent. This is the first parent
     * that both models have in common. It could be very close to the start (i.e.
     * they are adjacent siblings), or it could match the model in the root (if
     * the two models diverge right at the start). If both models are the same
     * node, then return that node.
     */
    public static WmiModel commonParent(WmiModel modelOne, WmiModel modelTwo)
        throws WmiNoReadAccessException {

        WmiModel commonParent = null;

        // keep a stack of parents for each model
        Stack oneParents = new Stack();
        Stack twoParents = new Stack();

        // Both stacks end with the root on top, so popping walks the two ancestor chains downward
        // from the root in step. Both models are expected to be in the same tree: the first pair
        // is popped without comparison.
        WmiModel currentModel = modelOne;
        while (currentModel != null) {
            oneParents.push(currentModel);
            currentModel = currentModel.getParent();
        }

        currentModel = modelTwo;
        while (currentModel != null) {
            twoParents.push(currentModel);
            currentModel = currentModel.getParent();
        }

        // hunt in the stacks for the parents, going backwards
        // up the tree

        commonParent = (WmiModel)oneParents.pop();
        twoParents.pop(); // get rid of the first pair

        // Stops at the first level where the chains differ or one runs out. Example: chains A>B>C
        // and A>B>D give B. Chains A>B and A>B>D also give B, so a model that is an ancestor of
        // the other is itself returned. The same model passed twice is returned itself.
        while (!oneParents.isEmpty() &&
            !twoParents.isEmpty() &&
            oneParents.peek() == twoParents.peek()) {
            commonParent = (WmiModel)oneParents.pop();
            twoParents.pop();
        }

        return commonParent;
    }


    /**
     * Visit modeles matching <code>modelClass</code> until <code>terminateClass</code> is found.
     *
     * @param rootModel The models that the search starts at
     * @param visitor  Tests and processes the current model while
     * the search travels along its depth.
     *
     * @param modelClass The <code>Class</code> object to match.
     *
     * @param terminateClass If models of this class are encountered
     * along the hierarchy, the search terminates.
     */
    public static void visitModels(WmiModel rootModel, WmiSearchVisitor visitor, Class modelClass, Class terminateClass)
        throws WmiNoReadAccessException {

        visitModelsWithConditions(rootModel, visitor, modelClass, terminateClass);
    }


    private static WmiImportParser parser = null;
    private static WmiExportFormatter formatter = null;

    // Method:  deepCopy
    // Synopsis: deepCopy(WmiModel model, WmiMathDocumentModel mathDocument)
    /** Takes a model and returns a deep copy of that model.  Requires that
        setDeepCopyIOHandlers(WmiImportParser parser, WmiExportFormatter formatter)
        be called before deepCopy will operate as anticipated.
        @param model the model to be copied
        @returns a deep copy of the supplied model.
    */

    public static WmiModel deepCopy(WmiModel model, WmiMathDocumentModel mathDocument)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The copy is made by a round trip through the static formatter and parser. The model is
        // written to a string and parsed back into a throwaway WmiGenericCompositeModel. The
        // handlers are shared by every caller and are whatever setDeepCopyIOHandlers set last.
        if (parser != null && formatter != null) {

            WmiCompositeModel parent = new WmiGenericCompositeModel(mathDocument, null);
            Writer writer = new StringWriter();

            try {
                formatter.format(writer, model);
            } catch (WmiFormatException fe) {
                WmiErrorLog.log(fe);
                // A format or parse failure is logged and yields null rather than an exception.
                return null;
            }

            Reader reader = new StringReader(writer.toString());

            try {
                parser.parse(reader, parent, 0);
            } catch (WmiParseException pe) {
                WmiErrorLog.log(pe);
                return null;
            } catch (WmiModelIndexOutOfBoundsException mioobe) {
                WmiErrorLog.log(mioobe);
                return null;
            }

            // Only the first parsed child is returned, so the formatted text must parse back to
            // the copy at index 0.
            WmiModel result = parent.getChild(0);
            // Clears the link to the throwaway container, so the returned copy has no parent.
            result.setParent(null);
            return result;
        } else
            throw new IllegalStateException("setDeepCopyIOHandlers must be called prior to invoking deepCopy.");
    }


    /** Provides the handlers that will be used by deepCopy.  If either handler is
        null, deepCopy throws an IllegalStateException.
        @param parser the parser used to turn the exported model back into a model.
        @param formatter the formatter used to convert the model into a format the parser can read.

        @see com.tallezo.mathdoc.io.WmiExportFormatter
        @see com.tallezo.mathdoc.io.WmiImportParser
    */
    public static void setDeepCopyIOHandlers(WmiImportParser _parser, WmiExportFormatter _formatter) {
        // Static state: the pair applies to every later deepCopy call in the process until
        // replaced. Passing null for either makes deepCopy throw IllegalStateException.
        parser = _parser;
        formatter = _formatter;
    }

    private static WmiModel depthFirstSearch(WmiModel model, SearchAlgorithms.ChildOperation childOp, SearchAlgorithms.MatchCondition condition, int dir)
        throws WmiNoReadAccessException {

        WmiModel descendant = null;

        try {
            descendant = (WmiModel)SearchAlgorithms.depthFirstSearch(model, childOp, condition, dir);
        } catch (WmiSearchException e) {
            // Same unwrapping as in visitModelsWithConditions. A search ended by another exception
            // returns null.
            Exception keep = e.getOriginatingException();
            if (keep instanceof WmiNoReadAccessException) {
                throw (WmiNoReadAccessException)keep;
            }
        }

        return descendant;
    }


    private static WmiCompositeModel parentSearch(WmiModel model, SearchAlgorithms.MatchCondition c)
        throws WmiNoReadAccessException {

        WmiCompositeModel parent = null;

        try {
            // Ancestors are composites, so the match is cast to WmiCompositeModel.
            parent = (WmiCompositeModel)SearchAlgorithms.parentSearch(model, parentOp, c);
        } catch (WmiSearchException e) {
            Exception keep = e.getOriginatingException();
            if (keep instanceof WmiNoReadAccessException) {
                throw (WmiNoReadAccessException)keep;
            }
        }

        return parent;
    }


    /**
     * Searches outward from reference. The next sibling (the previous one when dir is not 1) is
     * tested itself, then searched depth first, and then becomes the new reference. When the
     * siblings run out, the search climbs to the parent and continues among the parent's siblings.
     * Ancestors are climbed past but never tested. Example: for root R with children A and B,
     * reference the first child of A and dir 1, the order is A's remaining children with their
     * subtrees, then B and its subtree, then null.
     */
    private static WmiModel searchFromReference(WmiModel root, WmiModel reference,
        SearchAlgorithms.MatchCondition condition, int dir)
        throws WmiNoReadAccessException {

        WmiModel match = null;

        WmiCompositeModel parent =
            reference != null ? reference.getParent() : null;

        // A null reference, or a model without a parent, gives -1 here, and the parent check below
        // then yields null.
        int index =
            parent != null ? parent.indexOf(reference) : -1;

        // Any dir other than 1 moves backwards.
        index += dir == 1 ? 1 : -1;

        if (parent != null) {
            if (index >= 0 && index < parent.getChildCount()) {
                WmiModel siblingModel = parent.getChild(index);
                if (condition.matchesCondition(siblingModel)) {
                    match = siblingModel;
                } else {
                    // The sibling has already failed the condition, but a match may still lie
                    // among its descendants.
                    match = depthFirstSearch(siblingModel, defaultChildOp, condition, dir);
                }

                if (match == null) {
                    // Each sibling step recurses, so stack depth grows with the number of siblings
                    // and levels passed.
                    match = searchFromReference(root, siblingModel, condition, dir);
                }
            } else if (parent != null && parent != root) {
                match = searchFromReference(root, parent, condition, dir);
            }
        }

        return match;
    }


    /**
     * Same walk as searchFromReference, but siblings and descendants are taken in traversal order.
     * reference must not be null, since its parent is read unconditionally.
     */
    private static WmiModel searchFromTraversalOrderedReference(WmiModel root, WmiModel reference,
        SearchAlgorithms.MatchCondition condition, int dir)
        throws WmiNoReadAccessException {

        WmiModel match = null;

        WmiCompositeModel parent =
            reference.getParent();

        int index =
            parent != null ? parent.indexOfInTraversalOrder(reference) : -1;

        index += dir == 1 ? 1 : -1;

        if (parent != null) {
            if (index >= 0 && index < parent.getChildCount()) {
                WmiModel siblingModel = parent.getChildInTraversalOrder(index);
                if (condition.matchesCondition(siblingModel)) {
                    match = siblingModel;
                } else {
                    match = depthFirstSearch(siblingModel, traversalChildOp, condition, dir);
                }

                if (match == null) {
                    match = searchFromTraversalOrderedReference(root, siblingModel, condition, dir);
                }
            } else if (parent != null && parent != root) {
                match = searchFromTraversalOrderedReference(root, parent, condition, dir);
            }
        }

        return match;
    }

    protected static class WmiModelCollector implements WmiSearchVisitor {
        private Collection collection = null;

        protected WmiModelCollector(Collection collection) {
            this.collection = collection;
        }

        public int visitMatch(Object match) {
            int continueSearch = 2; // prune the search if the model can't be added

            try {
                // The boolean result of add is ignored, so a duplicate rejected by a Set still
                // lets the search continue. Only a collection that refuses the element through one
                // of the three caught exceptions prunes the branch.
                this.collection.add(match);
                continueSearch = 0;
            } catch (UnsupportedOperationException e) {
            } catch (ClassCastException e) {
            } catch (IllegalArgumentException e) {
            }

            return continueSearch;
        }
    }

    /**
     * Returns null for a root or a first child.
     */
    public static WmiModel getPreviousSibling(WmiModel current) throws WmiNoReadAccessException {
        WmiCompositeModel parent = current.getParent();
        WmiModel sibling = null;
        if (parent != null) {
            int index = parent.indexOf(current);
            int sibIndex = index - 1;
            // A model its parent does not list gives index -1, hence -2 here and no sibling.
            if (sibIndex > -1) {
                sibling = parent.getChild(sibIndex);
            }
        }
        return sibling;
    }

    public static WmiModel getNextSibling(WmiModel current) throws WmiNoReadAccessException {
        WmiCompositeModel parent = current.getParent();
        WmiModel sibling = null;
        if (parent != null) {
            int index = parent.indexOf(current);
            int sibIndex = index + 1;
            if (sibIndex < parent.getChildCount()) {
                sibling = parent.getChild(sibIndex);
            }
        }
        return sibling;
    }


    /**
     * Calculate the number of empty identifiers among the children of a model.
     * @param root The model whose children are checked.
     * @return The number of empty identifiers.
     */
    public static int getNumEmptyIdentifiers(WmiCompositeModel root)
        throws WmiNoReadAccessException {
        if (root == null) {
            return 0;
        }
        int count = 0;
        int size = root.getChildCount();
        // Only direct children are checked; nested identifiers are not counted.
        for (int i = 0; i < size; i++) {
            WmiModel child = root.getChild(i);
            if (isEmptyIdentifierModel(child)) {
                count++;
            }
        }
        return count;
    }

    /**
     *  Checks to see if the candidate model is an empty structure.
     */
    public static boolean isEmptyModel(WmiModel candidate)
        throws WmiNoReadAccessException {
		return isEmptyModel(candidate, null);
	}
	
	
    public static boolean isEmptyModel(WmiModel candidate, WmiModel stableModel)
        throws WmiNoReadAccessException {
        boolean isEmpty = false;
        // A null candidate has no tag and falls through to the final branch, where it is not a
        // composite and so is not empty.
        WmiModelTag tag = candidate != null ? candidate.getTag() : null;
        if (tag == WmiModelTag.MATH_NUMERIC ||
            tag == WmiModelTag.MATH_IDENTIFIER ||
            tag == WmiModelTag.MATH_OPERATOR) {

            // stableModel is never reported empty even with zero length, and this exemption is
            // passed down the recursion below.
            if (candidate != stableModel) {
                // Models carrying these three tags are cast to WmiTextModel, so they must be text
                // models.
                isEmpty = ((WmiTextModel)candidate).getLength() == 0;
            }
        } else if (tag == WmiModelTag.MATH_SPACE ||
            tag == WmiModelTag.MATH_SQUARE_ROOT ||
            tag == WmiModelTag.MATH_NROOT ||
            tag == WmiModelTag.MATH_FRAC ||
            tag == WmiModelTag.MATH_FENCED ||
            tag == WmiModelTag.MATH_TABLE_CELL) {

            // These structures count as content even when every child is empty, so any composite
            // holding one is not empty either.
            isEmpty = false;
        } else if (tag == WmiModelTag.MATH_ROW &&
            candidate.getAttributesForRead().getAttribute("Typesetting:-msemantics") != null &&
            candidate.getAttributesForRead().getAttribute("Typesetting:-msemantics").equals("donotprune")) {

            // A row whose Typesetting:-msemantics attribute equals "donotprune" is kept as
            // non-empty whatever it holds.
            isEmpty = false;
        } else {
            // Any other composite is empty only if every child is, recursively, and a composite
            // with no children is empty. Other leaves are never empty. Example: a row holding an
            // identifier and an operator, both of length 0, is empty; a row holding a fraction is
            // not.
            if (candidate instanceof WmiCompositeModel) {
                WmiCompositeModel comp = (WmiCompositeModel)candidate;
                int size;
                isEmpty = true;
                size = comp.getChildCount();

                for (int i = 0; i < size; i++) {
                    // Overwritten on each pass; the break keeps the first non-empty result.
                    isEmpty = isEmptyModel(comp.getChild(i), stableModel);

                    if (!isEmpty) {
                        break;
                    }
                }
            }
        }

        return isEmpty;
    }


    /**
     * Count the children that are not delete place holder models.
     * @param parent The composite model whose children are counted.
     * @return The number of children that are not delete place holders.
     */
    public static int getRemainingChildCount(WmiCompositeModel parent)
        throws WmiNoReadAccessException {
        // Together with getDeletedChildCount this always adds up to getChildCount.
        int count = parent.getChildCount();
        int number = 0;
        for (int i = 0; i < count; i++) {
            WmiModel child = parent.getChild(i);
            if (!(child instanceof WmiDeletePlaceholderModel)) {
                number++;
            }
        }
        return number;
    }


    /**
     * Count the children that are delete place holder models.
     * @param parent The composite model whose children are counted.
     * @return The number of children that are delete place holders.
     */
    public static int getDeletedChildCount(WmiCompositeModel parent)
        throws WmiNoReadAccessException {
        int count = parent.getChildCount();
        int number = 0;
        for (int i = 0; i < count; i++) {
            WmiModel child = parent.getChild(i);
            if (child instanceof WmiDeletePlaceholderModel) {
                number++;
            }
        }
        return number;
    }


    /**
     * Get the index of the first non delete place holder model index value
     * @param parent The root Composite model that constrains the extent of the search.
     * @return The 0 based index into the child array. -1 if none are found.
     */
    public static int getFirstNonDeletePlaceHolderPosition(WmiCompositeModel parent)
        throws WmiNoReadAccessException {
        // -1 when every child is a placeholder or there are no children.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = parent.getChild(i);
            if (!(child instanceof WmiDeletePlaceholderModel)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Get the index of the first delete place holder model index value
     * @param parent The root Composite model that constrains the extent of the search.
     * @return The 0 based index into the child array. -1 if none are found.
     */
    public static int getFirstDeletePlaceHolderPosition(WmiCompositeModel parent)
        throws WmiNoReadAccessException {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = parent.getChild(i);
            if (child instanceof WmiDeletePlaceholderModel) {
                return i;
            }
        }
        return -1;
    }
}
