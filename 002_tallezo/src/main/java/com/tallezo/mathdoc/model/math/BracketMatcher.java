package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.controller.insert.MathInsertUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.util.MathMLEntityMap;
import com.tallezo.util.WmiMathEntityNameMapper;
import com.tallezo.util.WmiSearchVisitor;
import com.tallezo.util.WmiUnicodeMapper;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The BracketMatcher class performs bracket matching on expressions ... in other words
 * it finds fences that can be potentially made from operators in an expression.
 *
 */
public class BracketMatcher {

    /**
     * Bit values, so they can be or-ed together in the FLAGS_INDEX element.
     */
    private static final int OPEN_BRACKET = 1;
    private static final int CLOSE_BRACKET = 2;
    private static final int RELATIONAL_OPERATOR = 4;
    private static final int EVAL_OPERATOR = 8;
    private static final int CONCATENATE_OPERATOR = 16;
    private static final int COLUMN_SEP_OPERATOR = 32;

    private static final int BRACKET_INDEX = 0; // array element for bracket character
    private static final int STRONG_MATCH_INDEX = 1; // for matching operators
    private static final int WEAK_MATCH_INDEX = 2; // for matching operators
    private static final int FLAGS_INDEX = 3; // array element bit mask for bracket types

    /**
     * Plain values, not flags; 0 is also the value of a matchType that was never set.
     */
    private static final int INCOMPATIBLE_BRACKETS = 0;
    private static final int STRONG_MATCH_BRACKETS = 1;
    private static final int WEAK_MATCH_BRACKETS = 2;
    private static final int NOOP_MATCH_BRACKETS = 3;

    // The first element of each array is the bracket that we are looking for ...
    // the next two are bracket characters we can legally match with the first
    // they are in "strong match" and "weak match" order (0 means no weak match).
    // The 4th array element is a bit-mask which classifies the type of bracket
    // being matched.
    private static int[][] BRACKET_CANDIDATES = { { '{', '}', 0, OPEN_BRACKET }, // curly (left to right match)
            { '}', '{', 0, CLOSE_BRACKET }, // curly (right to left match)
            { '(', ')', ']', OPEN_BRACKET }, // round (left to right match)
            { ')', '(', '[', CLOSE_BRACKET }, // round (right to left match)
            { '[', ']', ')', OPEN_BRACKET }, // square (left to right match)
            { ']', '[', '(', CLOSE_BRACKET }, // square (right to left match)
            { '<', '>', 9002, OPEN_BRACKET | RELATIONAL_OPERATOR }, // relational operators
            { '>', '<', 9001, CLOSE_BRACKET | RELATIONAL_OPERATOR },
            { '|', '|', 9122, OPEN_BRACKET | CLOSE_BRACKET | EVAL_OPERATOR | COLUMN_SEP_OPERATOR }, // abs value and eval
            { 9122, 9125, '|', OPEN_BRACKET | CLOSE_BRACKET | EVAL_OPERATOR | COLUMN_SEP_OPERATOR },
            { 9001, 9002, '>', OPEN_BRACKET }, // angle 1 (left to right match)
            { 9002, 9001, '<', CLOSE_BRACKET }, // angle 1 (right to left match)
            { 12298, 12299, 0, OPEN_BRACKET }, // angle 2 (left to right match)
            { 12299, 12298, 0, CLOSE_BRACKET }, // angle 2 (right to left match)
            { 8968, 8969, 8971, OPEN_BRACKET }, // ceiling (left to right match)
            { 8969, 8968, 8970, CLOSE_BRACKET }, // ceiling (right to left match)
            { 8970, 8971, 8969, OPEN_BRACKET }, // floor (left to right match)
            { 8971, 8970, 8968, CLOSE_BRACKET }, // floor (right to left match)
            { 10214, 10215, 0, OPEN_BRACKET }, // angle 3 (left to right match)
            { 10215, 10214, 0, CLOSE_BRACKET }, // angle 3 (right to left match)
            { 8741, 8741, 8214, OPEN_BRACKET | CLOSE_BRACKET | CONCATENATE_OPERATOR }, // norm or concatenation
            { 8214, 8214, 8741, OPEN_BRACKET | CLOSE_BRACKET | CONCATENATE_OPERATOR } }; // norm or concatenation

    private static WmiUnicodeMapper candidateMap = null;

    /**
     * Construct map on first use (unless it's already been constructed)
     */
    private static void initializeCandidateMap() {
        // Built once and reused afterwards. Every character in the table fits in a char, so the
        // cast keeps keys intact.
        if (candidateMap == null) {
            candidateMap = new WmiUnicodeMapper();
            for (int i = 0; i < BRACKET_CANDIDATES.length; i++) {
                // Each character maps to its whole record. Bars and double bars carry both bracket
                // flags because the same character can open or close.
                candidateMap.put((char) BRACKET_CANDIDATES[i][BRACKET_INDEX], BRACKET_CANDIDATES[i]);
            }
        }
    }

    /**
     * Is this model a candidate for pairing in an abstract fence?
     */
    public static boolean isCandidateBracket(WmiModel model) throws WmiNoReadAccessException {
        boolean isBracket = false;
        initializeCandidateMap();
        if (model instanceof WmiMathOperatorModel) {
            String value = ((WmiMathOperatorModel) model).getText();
            if (value.length() == 1) {
                char ch = value.charAt(0);
                // Only single-character text is tested here; entity text is not resolved, unlike
                // when candidates are collected.
                isBracket = candidateMap.get(ch) != null;
            }
        }
        return isBracket;
    }
    
    /**
     * Attempts to find the match positions for all of the bracket-ish characters
     * in a math expression, and creates FENCE wrapper models from parens, brackets, etc
     * that match.
     * 
     * @param rootModel The model to check for bracket matches
     * @param scripts If non-null, a list of new, unparented scripts that are detached and added to
     *    node list as matches are detected.
     * @param pos The position that should be adjusted, if necessary, if any other changes to the model are made
     */
    public static WmiModelPosition matchBrackets(WmiMathModel rootModel, ArrayList scripts, WmiModelPosition pos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        ArrayList list = new ArrayList();
        BracketCollectionVisitor visitor = new BracketCollectionVisitor(list);
        WmiModelUtil.visitModels(rootModel, visitor);
        disambiguateCandidates(list);
        // Disambiguation can already turn fences into inline math before matching. Fences are
        // built only when matchCandidates accepts the whole set, but those earlier conversions
        // stay either way.
        if (matchCandidates(list, scripts, pos)) {
        	// create fences out of the matched brackets
        	pos = createFenceModels(list, pos);
        }
        return pos;
    }
    
    private static boolean matchCandidates(ArrayList list, ArrayList scripts, WmiModelPosition pos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean performMatch = true;
        boolean hasStrongMatch = false;
        boolean hasWeakMatch = false;
        boolean hasUnmatched = false;
        BracketCandidate open;
        BracketCandidate close;
        int matchType;
        Stack stack = new Stack();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            BracketCandidate candidate = (BracketCandidate) list.get(i);
            if (candidate.bracketType == OPEN_BRACKET) {
                stack.push(candidate);
            } else if (candidate.bracketType == CLOSE_BRACKET) {
                open = (!stack.isEmpty() ? (BracketCandidate) stack.peek() : null);
                close = candidate;
                matchType = (open != null ? areCompatible(open, close, scripts, pos) : INCOMPATIBLE_BRACKETS);
                if (matchType != INCOMPATIBLE_BRACKETS) {
                    if (matchType == STRONG_MATCH_BRACKETS) {
                        hasStrongMatch = true;
                    } else if (matchType == WEAK_MATCH_BRACKETS) {
                        hasWeakMatch = true;
                    }
                    matchBrackets(open, close, matchType);
                    stack.pop();
                } else {
                    // keep track of this situation ...
                    stack.clear();
                    hasUnmatched = true;
                }
            }
        }
        if (!stack.isEmpty()) {
            hasUnmatched = true;
        }
        
        // Fences are built when every bracket paired and at least one pair matched, or, even with
        // unmatched brackets, when there is a strong pair and no weak one. For example "(a]" alone
        // gives one weak pair and is accepted, but "(a] + b)" leaves ')' unmatched with only a
        // weak pair, so nothing is built.
        performMatch = (!hasUnmatched && (hasStrongMatch || hasWeakMatch)) || (hasStrongMatch && !hasWeakMatch);
        
        return performMatch;
    }

    /**
     * Returns STRONG only for a direct match between models with the same innermost fence where
     * neither is a delimiter of it. Returns NOOP when both are that fence's own delimiters, so the
     * fence is kept as is. Returns WEAK for a direct match across fences, a direct match with one
     * delimiter, or a match through WEAK_MATCH_INDEX.
     */
    public static int areCompatible(BracketCandidate open, BracketCandidate close, ArrayList scripts, WmiModelPosition pos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int compatible = INCOMPATIBLE_BRACKETS;
        if (open != null && close != null) {
            // if direct match at boundary
            if (open.record[STRONG_MATCH_INDEX] == close.record[BRACKET_INDEX]) {
                // brackets at the same level (part of same fenceBoundary) match strongly,
                // otherwise the match is weak
                if (open.parentFence == close.parentFence) {
                    compatible = STRONG_MATCH_BRACKETS;

                    // if both are boundaries, we do a "no-op"
                    // to signal no new boundary should be created
                    if (open.fenceBoundary && close.fenceBoundary) {
                        compatible = NOOP_MATCH_BRACKETS;
                    } // else, one or the other are boundary,
                    // this is a weak match
                    else if (open.fenceBoundary || close.fenceBoundary) {
                        compatible = WEAK_MATCH_BRACKETS;
                    }
                } else {
                    compatible = WEAK_MATCH_BRACKETS;
                }
            } else if (open.record[WEAK_MATCH_INDEX] == close.record[BRACKET_INDEX]) {
                // if the brackets match at the weak level then that is what we are,
                // even if both are boundaries
                compatible = WEAK_MATCH_BRACKETS;
            }

            // to be deemed compatible, the models in between must meet certain structural
            // criteria, specified in the function below. If the structural criteria
            // are not met then the brackets are not compatible.
            if ((compatible == STRONG_MATCH_BRACKETS || compatible == WEAK_MATCH_BRACKETS) && !checkStructuralCompatibility(open, close, scripts, pos)) {
                // NOOP pairs never reach the structural check, so no scripts are detached for
                // them.
                compatible = INCOMPATIBLE_BRACKETS;
            }
        }
        return compatible;
    }

    private static boolean checkStructuralCompatibility(BracketCandidate open, BracketCandidate close, ArrayList scripts, WmiModelPosition pos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiCompositeModel parent;
        WmiModel model;
        boolean compatible = true;

        // construct the ancestor stacks of the open and close brackets
        // (up to, but not including, the MATH root)
        Stack openAncestors = new Stack();
        Stack closeAncestors = new Stack();
        // A fence delimiter starts from the fence itself, so that fence is an ancestor that must
        // be shared or validated like any other.
        for (model = (open.fenceBoundary ? open.parentFence : open.model.getParent()); model != null && model.getTag() != WmiModelTag.MATH; model = model.getParent()) {
            openAncestors.push(model);
        }
        for (model = (close.fenceBoundary ? close.parentFence : close.model.getParent()); model != null && model.getTag() != WmiModelTag.MATH; model = model.getParent()) {
            closeAncestors.push(model);
        }

        // pop the shared ancestors, remembering the innermost common one
        WmiModel commonParent = null;
        // The outermost ancestor is on top of each stack, so the comparison runs from the MATH
        // root downward.
        while (!openAncestors.isEmpty() && !closeAncestors.isEmpty() && openAncestors.peek() == closeAncestors.peek()) {
            commonParent = (WmiModel) openAncestors.peek();
            openAncestors.pop();
            closeAncestors.pop();
        }

        // Validate from the common parent down to the open bracket.
        // All remaining ancestors of the open bracket must be structurally compatible.
        while (!openAncestors.isEmpty()) {
            model = (WmiModel) openAncestors.pop();
            WmiModelTag tag = model.getTag();
            if (tag == WmiModelTag.MATH_SUBSCRIPT || tag == WmiModelTag.MATH_SUPERSCRIPT || tag == WmiModelTag.MATH_SUB_SUP) {
                // If the open bracket lies within the base (first child) of a script,
                // the entire script is detached so it can be promoted.
                boolean addedScript = false;
                if (!openAncestors.isEmpty()) {
                    WmiModel next = (WmiModel) openAncestors.peek();
                    // Only an opener inside the script base is accepted, and only when scripts is
                    // non-null; an opener in a sub or superscript rejects the pair.
                    if (((WmiCompositeModel) model).getChild(0) == next) {
                        if (scripts != null) {
                            // The script is detached and recorded here, as part of the check
                            // itself.
                            MathTokenizer.doScriptDetachment((WmiCompositeModel) model);
                            scripts.add(model);
                            addedScript = true;
                        }
                    }
                }
                if (!addedScript) {
                    compatible = false;
                    break;
                }
            } else if (model.getTag() != WmiModelTag.MATH_ROW && model.getTag() != WmiModelTag.MATH_FENCED) {
                compatible = false;
                break;
            }
        }
        if (compatible) {
            model = close.model;

            // Validate from the close bracket up to the common parent.
            // Promotion is only possible while the close bracket is at the given position
            // and is the last component of each enclosing row.
            boolean enablePromotion = pos.getModel() == model;

            parent = (close.fenceBoundary ? close.parentFence : close.model.getParent());

            while (model != commonParent) {
                WmiModelTag tag = (parent != null ? parent.getTag() : null);
                if (tag == WmiModelTag.MATH_FENCED) {
                    // Inside an existing fence the closer can no longer be promoted, so any later
                    // ancestor other than a row or fence rejects the pair.
                    enablePromotion = false;
                } else if (tag == WmiModelTag.MATH_ROW) {
                    if (enablePromotion) {
                        // Promotion stays on only while the closer is the last child of every
                        // enclosing row; once it is not, it stays off.
                        enablePromotion = (parent.getChild(parent.getChildCount() - 1) == model);
                    }
                } else if (enablePromotion) {
                    if (tag == WmiModelTag.MATH_SUBSCRIPT || tag == WmiModelTag.MATH_SUPERSCRIPT || tag == WmiModelTag.MATH_SUB_SUP) {
                        // the close bracket must not be in the base of the script
                        if (parent.getChild(0) == model) {
                            compatible = false;
                            break;
                        }
                    } else if (tag == WmiModelTag.MATH_SQUARE_ROOT || tag == WmiModelTag.MATH_NROOT) {
                        // we must be first child in root otherwise we definitely cannot accept promotion
                        if (parent.getChild(0) != model) {
                            compatible = false;
                            break;
                        }
                    } else if (tag == WmiModelTag.MATH_FRAC || tag == WmiModelTag.MATH_OVER || tag == WmiModelTag.MATH_UNDER || tag == WmiModelTag.MATH_UNDER_OVER) {
                        // any child of these structures is acceptable
                    } else {
                        compatible = false;
                        break;
                    }
                } else {
                    compatible = false;
                    break;
                }
                model = parent;
                parent = model.getParent();
            }
        }
        return compatible;
    }
    
    /**
     * Links both candidates to each other with the same level.
     */
    public static void matchBrackets(BracketCandidate open, BracketCandidate close, int matchLevel) throws WmiNoReadAccessException {
        open.match = close;
        close.match = open;
        close.matchType = matchLevel;
        open.matchType = matchLevel;
    }
    
    private static WmiModelPosition createFenceModels(ArrayList list, WmiModelPosition pos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            BracketCandidate candidate = (BracketCandidate) list.get(i);
            // matchType defaults to 0, the value of INCOMPATIBLE_BRACKETS, so unmatched candidates
            // are expanded too; only delimiters of a fence that pairs its own boundaries are left
            // in place.
            if (candidate.matchType != NOOP_MATCH_BRACKETS) {
                expandFence(candidate, list);
            }
        }

        // create fences from all our matched
        // bracketCandidates, as long as the pair is not a no-op
        // "match" (both candidates at the boundary of the same fence).
        while (!list.isEmpty()) {
            // The list is in document order and an opener precedes its closer, so the entry at
            // index 0 is an opener or an unpaired candidate. Its partner is removed first, so each
            // pair yields one fence.
            BracketCandidate candidate = ((BracketCandidate) list.get(0));
            BracketCandidate match = candidate.match;
            
            if (match != null) {
                // BracketCandidate does not override equals, so this removes by identity.
                list.remove(match);
                if (match.matchType != NOOP_MATCH_BRACKETS) {
                    pos = createFence(candidate, match, pos);
                }
            }
            list.remove(0);
        }
        return pos;
    }

    private static void expandFence(BracketCandidate candidate, ArrayList list) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // If the candidate is a boundary of an existing fence,
        // convert that fence to inline math and update the
        // candidates that referred to its delimiters.
        if (!candidate.fenceBoundary) {
            return;
        }
        
        WmiMathFencedModel fence = candidate.parentFence;
        if (fence == null) {
            return;
        }

        // number of inline models the fence will expand into
        int size = 2 * fence.getChildCount() - 1;
        if (fence.getChildCount() == 1) {
            WmiModel child = fence.getChild(0);
            if (child != null && child.getTag() == WmiModelTag.MATH_ROW) {
                size = ((WmiCompositeModel) child).getChildCount();
            }
        }
        WmiModel oldOpen = fence.getModelForLeft();
        WmiModel oldClose = fence.getModelForRight();
        if (oldOpen != null) {
            size++;
        }
        if (oldClose != null) {
            size++;
        }
        
        // convertToInlineMath gives the position of the first inline model,
        // from which the new open and close delimiters are located
        WmiModelPosition newModels = fence.convertToInlineMath(0);
        WmiModel newOpen = (newModels != null ? newModels.getModel() : null);
        WmiModel newClose = null;
        if (oldClose != null && newOpen != null) {
            WmiCompositeModel parent = newOpen.getParent();
            int index = parent.indexOf(newOpen);
            // With newOpen at index 2 and size 7, the new closer is at index 8.
            newClose = parent.getChild(index + size - 1);
        }
        // Without an old opener the first inline model is content, not a delimiter.
        if (oldOpen == null) {
            newOpen = null;
        }

        // point the candidates for the old delimiters at the new inline models
        size = list.size();
        // After this both delimiters of the converted fence have fenceBoundary false, so a later
        // expandFence call for the partner returns early and the fence is converted only once.
        for (int i = 0; i < size; i++) {
            BracketCandidate child = ((BracketCandidate) list.get(i));
            if (child.model == oldOpen) {
                child.model = (WmiMathOperatorModel) newOpen;
                child.parentFence = null;
                child.fenceBoundary = false;
            } else if (child.model == oldClose) {
                child.model = (WmiMathOperatorModel) newClose;
                child.parentFence = null;
                child.fenceBoundary = false;
            }
        }
    }
    
    private static WmiModelPosition createFence(BracketCandidate open, BracketCandidate close, WmiModelPosition bracketPos) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        try {
            WmiModel openModel = open.model;
            WmiModel closeModel = close.model;
            char openCh = (char) open.record[BRACKET_INDEX];
            char closeCh = (char) close.record[BRACKET_INDEX];

            // '<' and '>' used as brackets are replaced by the
            // U+2329 & U+232A angle bracket characters.
            if (openCh == '<' || closeCh == '>') {
                updateBracket(open, '\u2329');
                updateBracket(close, '\u232a');
            }

    
            WmiModelPosition opener = new WmiModelPosition(openModel, 0);
            WmiModelPosition closer = new WmiModelPosition(closeModel, -1);

            // wrap the expression between the brackets
            WmiModelPosition pos = MathInsertUtil.wrapSelection(opener, closer);
            WmiModel wrapModel = (pos != null ? pos.getModel() : null);
            WmiCompositeModel parent = (wrapModel != null ? wrapModel.getParent() : null);
            int targetIndex = (parent != null ? parent.indexOf(wrapModel) : -1);

            // The context is read from the opener before it is removed from the model.
            WmiMathContext context = WmiMathWrapperModel.createContext(openModel.getAttributesForRead());

            // now, detach the old brackets
            WmiCompositeModel openParent = openModel.getParent();
            int openIndex = (openParent != null ? openParent.indexOf(openModel) : -1);
            if (openIndex >= 0) {
                openParent.removeChild(openIndex);
            }
            WmiCompositeModel closeParent = closeModel.getParent();
            int closeIndex = (closeParent != null ? closeParent.indexOf(closeModel) : -1);
            if (closeIndex >= 0) {
                closeParent.removeChild(closeIndex);
            }

            // create a fenced model around this expression.
            WmiMathDocumentModel docModel = openModel.getDocument();
            WmiMathModel[] empty = new WmiMathModel[0];
            WmiMathFencedModel fence = new WmiMathFencedModel(docModel, empty, context);
            String openFence = getBracketText((WmiTextModel) openModel);
            String closeFence = getBracketText((WmiTextModel) closeModel);
            fence.addAttribute("open", openFence);
            fence.addAttribute("close", closeFence);
            if (targetIndex >= 0) {
                parent.replaceChild((WmiModel) fence, targetIndex);

                if (wrapModel != null) {
                    fence.addChild(wrapModel, 0);
                } else {
                    // nothing was wrapped, so the fence gets an empty identifier
                    fence.addChild((WmiMathModel) WmiMathFactory.createMathIdentifierToken(fence.getDocument(), "", context), 0);
                }
            }

            // keep the position valid after the bracket models were removed
            if (bracketPos.getModel() == openModel) {
                bracketPos = new WmiModelPosition(fence.getChild(0), 0);
            } else if (bracketPos.getModel() == closeModel) {
                bracketPos = new WmiModelPosition(fence, -1);
            }
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return bracketPos;
    }

    private static String getBracketText(WmiTextModel bracket) throws WmiNoReadAccessException {
        String bracketText = bracket.getText();
        
        if (bracketText != null && bracketText.length() == 1) {
            char ch = bracketText.charAt(0);
            if (ch > 127) {
                // 127 is the 'last' char in US-ASCII
                // so if we're up there we might
                // have some entity we can lookup
                String entityName = WmiMathEntityNameMapper.getEntityName(ch);
                if (entityName != null) {
                    // A non-ASCII bracket goes into the open and close attributes as an entity
                    // reference when the mapper knows a name, otherwise as the raw character.
                    bracketText = "&" + entityName + ";";
                }
            }
        }
        return bracketText;
    }

    /**
     * Determines which of the ambiguous candidate characters are brackets
     * and which are relational, eval or concatenation operators.
     * Non-bracket operators that bound an existing fence cause that fence
     * to be converted to inline math. Only open and close brackets remain
     * in the list afterwards.
     */
    private static void disambiguateCandidates(ArrayList list) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int vectorTally = 0; // tally of the # of < w/o an > (ish)
        int absTally = 0; // tally of abs values pending (tally of | that are not eval ops)
        int normTally = 0; // tally of norms (tally of double vertical bars not concatenation operators)
        int size = list.size();
        ArrayList expandList = new ArrayList();
        for (int i = 0; i < size; i++) {
            BracketCandidate candidate = (BracketCandidate) list.get(i);
            char ch = (char) candidate.record[BRACKET_INDEX];
            BracketCandidate matchBracket = findMathingFenceBoundary(list, candidate);

            switch (ch) {
                case '<':
                case 0x2329:
                    // Both delimiters of an existing fence are classified together here, so the
                    // partner's type is already set when the loop reaches it.
                    if (matchBracket != null) {
                        // a fence bounded by angle brackets stays a fence only if
                        // one of its boundaries is a bounding operator
                        if (isBoundingOperator(candidate, 0) || isBoundingOperator(matchBracket, 1)) {
                            vectorTally++;
                            candidate.bracketType = OPEN_BRACKET;
                            matchBracket.bracketType = CLOSE_BRACKET;
                        } else {
                            candidate.bracketType = RELATIONAL_OPERATOR;
                            matchBracket.bracketType = RELATIONAL_OPERATOR;
                            // A relational pair gets plain '<' and '>' text back and is queued so
                            // its fence is turned into inline math.
                            updateBracket(candidate, '<');
                            updateBracket(matchBracket, '>');
                            expandList.add(candidate);
                        }
                    } else if (isBoundingOperator(candidate, 0)) {
                        vectorTally++;
                        candidate.bracketType = OPEN_BRACKET;
                    } // otherwise it is treated as a relational operator
                    else {
                        candidate.bracketType = RELATIONAL_OPERATOR;
                        updateBracket(candidate, '<');
                    }
                    break;

                case '>':
                case 0x232a:
                    if (candidate.bracketType == CLOSE_BRACKET) {
                        vectorTally--;
                    }
                    // A '>' already classified through its opening partner keeps that type; only
                    // one without a partner delimiter is classified here, by what follows it.
                    if (candidate.bracketType != RELATIONAL_OPERATOR && matchBracket == null) {
                        if (isBoundingOperator(candidate, 1)) {
                            vectorTally--;
                            candidate.bracketType = CLOSE_BRACKET;
                        } else {
                            candidate.bracketType = RELATIONAL_OPERATOR;
                            if (ch == 0x232a) {
                                updateBracket(candidate, '>');
                            }
                        }
                    }
                    break;

                case '|':
                    // Bar is either an eval operator or an absolute value bracket
                    if (vectorTally == 0) {
                        if (evalTest(candidate)) {
                            candidate.bracketType = EVAL_OPERATOR;
                            expandList.add(candidate);
                        } else if (absTally == 0 || isBoundingOperator(candidate, 0)) {
                            absTally++;
                            candidate.bracketType = OPEN_BRACKET;
                        } else {
                            absTally--;
                            candidate.bracketType = CLOSE_BRACKET;
                        }
                    }
                    break;

                case 0x2016:
                case 0x2225:
                    // double-vertical bar can signal concatenation or norm brackets.
                    if (isConcatOperator(candidate)) {
                        candidate.bracketType = CONCATENATE_OPERATOR;
                        expandList.add(candidate);
                    } else if (normTally == 0 || isBoundingOperator(candidate, 0)) {
                        normTally++;
                        candidate.bracketType = OPEN_BRACKET;
                    } else {
                        normTally--;
                        candidate.bracketType = CLOSE_BRACKET;
                    }
                    break;
            }
        }

        // convert fences bounded by non-bracket operators into inline math
        while (expandList.size() > 0) {
            BracketCandidate candidate = (BracketCandidate) expandList.get(0);
            expandList.remove(0);

            if (candidate.fenceBoundary) {
                // drop any other pending candidates of the same fence,
                // since that fence has now been converted
                WmiMathFencedModel fence = candidate.parentFence;
                fence.convertToInlineMath(0);
                size = expandList.size();
                for (int i = size - 1; i >= 0; i--) {
                    candidate = (BracketCandidate) expandList.get(i);
                    if (candidate.fenceBoundary && candidate.parentFence == fence) {
                        expandList.remove(i);
                    }
                }
            }
        }

        // The index advances only past kept entries, because a removal shifts the rest down.
        // Afterwards only exact OPEN_BRACKET and CLOSE_BRACKET candidates remain, which is what
        // matchCandidates expects.
        for (int n = 0; n < list.size();) {
            BracketCandidate candidate = (BracketCandidate) list.get(n);
            if (candidate.bracketType == OPEN_BRACKET || candidate.bracketType == CLOSE_BRACKET) {
                n++;
            } else {
                list.remove(n);
            }
        }
    }

    private static BracketCandidate findMathingFenceBoundary(ArrayList candidates, BracketCandidate candidate) throws WmiNoReadAccessException {
        WmiModel match = null;
        BracketCandidate bracket = null;

        if (candidate.fenceBoundary) {
            WmiMathFencedModel fence = candidate.parentFence;
            WmiModel left = fence.getModelForLeft();
            WmiModel right = fence.getModelForRight();
            if (left == candidate.model) {
                match = right;
            } else if (right == candidate.model) {
                match = left;
            }
        }

        if (match != null) {
            int size = candidates.size();
            for (int i = 0; i < size; i++) {
                BracketCandidate other = (BracketCandidate) candidates.get(i);
                if (other.model == match) {
                    bracket = other;
                    break;
                }
            }
        }
        return bracket;
    }
    
    private static void updateBracket(BracketCandidate candidate, char ch) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (ch == (char) candidate.record[BRACKET_INDEX]) {
            return;
        }

        WmiTextModel model = candidate.model;
        int length = model.getLength();
        try {
            model.replaceText(Character.toString(ch), 0, length);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
    }

    /**
     * Returns true when nothing but spaces, invisible times, empty identifiers or the row edge
     * lies on that side, or when the first other sibling is an operator. Side 0 looks left and
     * side 1 looks right.
     */
    private static boolean isBoundingOperator(BracketCandidate candidate, int side) throws WmiNoReadAccessException {
        boolean bounding = true;
        WmiModel model = candidate.model;

        // check whether the delimiter is the first/last visible
        // item in its row on the given side (0 = left, 1 = right).
        if (candidate.fenceBoundary) {
            WmiMathFencedModel fence = candidate.parentFence;
            if (fence != null) {
                if (fence.getModelForLeft() == model && side == 0) {
                    // For a delimiter on its outer side the check moves up one level, so the
                    // neighbours examined are those of its parent.
                    model = model.getParent();
                } else if (fence.getModelForRight() == model && side == 1) {
                    model = model.getParent();
                }
            }
        }

        WmiCompositeModel parent = model.getParent();
        // A model whose parent is not a row counts as bounded.
        if (parent != null && parent.getTag() == WmiModelTag.MATH_ROW) {
            int index = parent.indexOf(model);
            int limit = parent.getChildCount();
            int increment = 1;
            if (side == 0) {
                increment = -1;
                limit = -1;
            }

            for (int i = index + increment; i != limit; i += increment) {
                WmiModel child = parent.getChild(i);
                WmiModelTag tag = (child != null ? child.getTag() : null);
                if (tag == WmiModelTag.MATH_SPACE) {
                    continue;
                }

                if (tag == WmiModelTag.MATH_OPERATOR) {
                    // spaces and invisible times are skipped, any other operator bounds
                    String value = ((WmiTextModel) child).getText();
                    if (value.equals(" ") || value.equals("&InvisibleTimes;")) {
                        continue;
                    }
                    break;

                } else if (tag == WmiModelTag.MATH_IDENTIFIER) {
                    String value = ((WmiTextModel) child).getText();
                    // An empty identifier is skipped like a space.
                    if (value.equals("")) {
                        continue;
                    }
                    bounding = false;
                    break;
                } else {
                    // Any other model, such as a number or a nested structure, is content, so the
                    // delimiter is not bounding.
                    bounding = false;
                    break;
                }
            }
        }
        return bounding;
    }

    private static boolean evalTest(BracketCandidate candidate) throws WmiNoReadAccessException {
        boolean isEval = false;
        WmiModel model = candidate.model;
        WmiCompositeModel parent = model.getParent();
        if (parent != null) {
            if (parent.getTag() == WmiModelTag.MATH_ROW) {
                int index = parent.indexOf(model);
                // Needs one sibling before and at least two after; in a row of 5 only indexes 1
                // and 2 qualify.
                if (index > 0 && index < parent.getChildCount() - 2) {
                    WmiModel left = parent.getChild(index - 1);
                    WmiModel right = parent.getChild(index + 1);
                    if (WmiModelUtil.findFirstDescendantOfTag(left, WmiModelTag.MATH_PHANTOM) != null &&
                            WmiModelUtil.findFirstDescendantOfTag(right, WmiModelTag.MATH_PHANTOM) != null) {
                        isEval = true;
                    }
                }
            } else if (parent.getTag() == WmiModelTag.MATH_SUBSCRIPT) {
                // Any bar directly inside a subscript is treated as eval.
                isEval = true;
            }
        }
        return isEval;
    }

    private static boolean isConcatOperator(BracketCandidate candidate) throws WmiNoReadAccessException {
        boolean isConcat = false;
        WmiModel model = candidate.model;
        WmiCompositeModel parent = model.getParent();
        if (parent != null && parent.getTag() == WmiModelTag.MATH_ROW) {
            int index = parent.indexOf(model);
            if (index > 0 && index < parent.getChildCount() - 2) {
                WmiModel left = parent.getChild(index - 1);
                WmiModel right = parent.getChild(index + 1);

                // For example an identifier, the double bar and then an identifier or a number is
                // concatenation.
                if (left.getTag() == WmiModelTag.MATH_IDENTIFIER && (right.getTag() == WmiModelTag.MATH_IDENTIFIER || right.getTag() == WmiModelTag.MATH_NUMERIC)) {
                    isConcat = true;
                }
            }
        }
        return isConcat;
    }

    private static class BracketCandidate {
        private WmiMathOperatorModel model; // the model that we may be creating a fence down to
        private WmiMathFencedModel parentFence;
        private boolean fenceBoundary;
        private int[] record;
        private BracketCandidate match;
        private int matchType;
        private int bracketType;

        private BracketCandidate(WmiMathOperatorModel model, int[] data, WmiMathFencedModel fence) throws WmiNoReadAccessException {
            this.model = model;
            this.record = data;

            this.parentFence = fence;

            // true only if this model is a delimiter of its parent fence
            fenceBoundary = false;
            // The type starts as the whole FLAGS bitmask, so an ambiguous character such as '|' or
            // '<' holds a combined value equal to neither OPEN_BRACKET nor CLOSE_BRACKET. It
            // counts as a bracket only after disambiguateCandidates assigns one of those exact
            // values; otherwise it is dropped from the list.
            this.bracketType = record[FLAGS_INDEX];

            if (parentFence != null && (fence.getModelForLeft() == model || fence.getModelForRight() == model)) {
                fenceBoundary = true;
            }
        }
    }

    private static class BracketCollectionVisitor implements WmiSearchVisitor {

        private ArrayList list;
        private WmiMathFencedModel parentFence;

        private BracketCollectionVisitor(ArrayList list) {
            this(list, null);
        }

        private BracketCollectionVisitor(ArrayList list, WmiMathFencedModel fence) {
            this.list = list;
            this.parentFence = fence;

            initializeCandidateMap();
        }

        @Override
        public int visitMatch(Object match) {
            WmiModelTag tag;
            int success = 0; // continue traversal
            WmiMathModel model;
            try {
                if (match instanceof WmiMathModel) {
                    model = (WmiMathModel) match;
                    tag = model.getTag();
                    if (tag == WmiModelTag.MATH_OPERATOR) {
                        addCandidate((WmiMathOperatorModel) match, null);
                    } else if (tag == WmiModelTag.MATH_FENCED) {
                        // if we are a fence, we need to collect all the operators within our child branches
                        // with this fence marked as the parent (so we know we're in a fence),
                        // using a new visitor that keeps this as its parent fence.
                        WmiMathFencedModel fence = (WmiMathFencedModel) match;
                        WmiMathModel open = fence.getModelForLeft();
                        WmiMathModel close = fence.getModelForRight();
                        success = 1; // children already visited

                        // Adding the opener, then the contents, then the closer keeps the list in
                        // document order, which the stack matching depends on.
                        addCandidate(open, fence);

                        // Operators inside the fence record it as parentFence; a nested fence
                        // starts its own visitor with itself as parentFence.
                        BracketCollectionVisitor visitor = new BracketCollectionVisitor(list, fence);
                        int size = fence.getChildCount();
                        for (int i = 0; i < size; i++) {
                            WmiModelUtil.visitModels(fence.getChild(i), visitor);
                        }

                        addCandidate(close, fence);
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
                success = 2; // traversal failed
            }
            return success;
        }

        private void addCandidate(WmiMathModel model, WmiMathFencedModel fence) throws WmiNoReadAccessException {
            if (model instanceof WmiMathOperatorModel) {
                if (fence == null) {
                    fence = parentFence;
                }

                String text = ((WmiMathOperatorModel) model).getText();
                int length = text.length();

                char ch = 0; // nul character
                // Multi-character text is keyed by its first character; an entity reference is
                // first resolved through MathMLEntityMap, and an unknown one gives 0 and is
                // skipped.
                if (length > 1) {
                    ch = text.charAt(0);

                    // special case is "entities". (&)
                    if (ch == '&') {
                        // we need to convert this into a character
                        MathMLEntityMap map = MathMLEntityMap.getInstance();
                        Object value = map.get(text);
                        if (value != null) {
                            ch = value.toString().charAt(0);
                        } else {
                            ch = 0;
                        }
                    }
                } else if (length == 1) {
                    ch = text.charAt(0);
                }

                // check if this is interesting
                if (ch != 0) {
                    Object value = candidateMap.get(ch);
                    WmiMathDocumentModel docModel = model.getDocument();
                    // Only models the document allows to change become candidates, since later
                    // steps rewrite or remove them.
                    if (value != null && docModel.isMutableModel(model)) {
                        int[] data = (int[]) value;
                        list.add(new BracketCandidate((WmiMathOperatorModel) model, data, fence));
                    }
                }
            }
        }
    }
}
