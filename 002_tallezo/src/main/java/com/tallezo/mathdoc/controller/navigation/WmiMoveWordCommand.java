package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.WmiMathInlineView;
import com.tallezo.mathdoc.view.math.WmiMathTextView;
import com.tallezo.util.RuntimePlatform;

/**
 * A command to move across a single word.
 * Directions: 3 moves right, 2 moves left.
 *
 */
public abstract class WmiMoveWordCommand extends WmiNavigationCommand
{
    protected WmiMoveWordCommand(String name)
    {
        super(name);
    }


    //  Determine if a given character is a word separator, typically used while
    //  navigating through a word or series of words, or when performing some
    //  other word manipulation
    protected boolean isWordSeparator(char c)
    {
        // Whitespace always separates words. On the Mac, combining spacing marks and connector,
        // opening, closing and other punctuation also separate.
        boolean separator = false;
        if (Character.isWhitespace(c)) {
            separator = true;
        } else if (RuntimePlatform.isMac()) {

            // On the Mac, punctuation and some other character types are
            // considered to be separate words.

            int charType = Character.getType(c);
            separator = (charType == Character.COMBINING_SPACING_MARK ||
                         charType == Character.CONNECTOR_PUNCTUATION ||
                         charType == Character.START_PUNCTUATION ||
                         charType == Character.END_PUNCTUATION ||
                         charType == Character.OTHER_PUNCTUATION);
        }
        return separator;
    }

    /* method to compute list of where word breaks are located in a given string
     * we need this because, e.g., if the text contains a single contiguous word
     * (e.g., "blahblahblah"), then we have only one word, but no whitespace
     * or other characters (e.g., punctuation) to break on.
     * 
     * This array is returned with one element per character, plus one additional
     * at the end.  The value of each element indicates whether the character at 
     * that position in the text string is the start of a break between words.
     */
    public boolean[] findWordSeparators(String text)
    {

        // this divides text into sequences of:
        // letters (words) separated by whitespace
        // digits separated by whitespace
        // non-whitespace characters separated by whitespace
        // note that a sequence like "word-1" constitutes two words ("word-" and "1")
        // but "1.0" is only one word ("1.0")
        // this is used to decide where to stop when moving by word

        // automaton for an FSM to do the detection
        final int UNKNOWN = 0;         // unknown state
        final int WORD = 1;            // currently scanning a word
        final int NUMBER = 2;          // currently scanning a number
        final int WORD_WHITESPACE = 3; // whitespace after word
        final int NUMBER_WHITESPACE = 4; // whitespace after number
        final int OTHER_WHITESPACE = 6; // whitespace after punct
        final int OTHER = 7;           // currently scanning punct
        final int POST_DECIMAL = 10;   // after i.e., d+\. (# dot)
        
        // One slot per character plus one for the end of the text. The loop reads a space at i ==
        // text.length() so that a trailing run is closed. A null text throws here.
        int tlen = text.length() + 1, i = 0;
        boolean[] breaks = new boolean[tlen];
        if (tlen > 0) {
            int state = UNKNOWN;
            
            for (i = 0; i < tlen; i++) {
                char ch = i < text.length() ? text.charAt(i) : ' ';
                
                // Only the first non-whitespace character of a run is marked true. Continuation
                // and whitespace stay false, which is also the array default.
                if (state == WORD_WHITESPACE) { // after word and whitespace
                    if (Character.isWhitespace(ch)) {
                        breaks[i] = false; // continue scanning whitespace
                    } else {
                        state = UNKNOWN; // word after space is separator
                    }
                } else if (state == NUMBER_WHITESPACE || state == OTHER_WHITESPACE) {
                    // after digits and whitespace, or other and whitespace
                    if (Character.isWhitespace(ch)) {
                        // continue scanning whitespace
                        breaks[i] = false;
                    } else {
                        // number after space is separator
                        // OR other
                        state = UNKNOWN;
                    }
                } else if (state == NUMBER) { // currently scanning a number
                    if (Character.isDigit(ch)) { // just keep scanning
                        breaks[i] = false;
                    } else if (ch == '.') { // might be decimal point
                        // tentatively accept this for the moment
                        breaks[i] = false;
                        // One dot inside a number is kept, so "1.0" is a single word. A second dot
                        // ends it: "1.2.3" is marked at 0, 3 and 4.
                        state = POST_DECIMAL;
                    } else if (Character.isWhitespace(ch)) {
                        // done scanning number & newly scanning whitespace
                        breaks[i] = false;
                        state = NUMBER_WHITESPACE;
                    } else {
                        // anything else ends the number
                        state = UNKNOWN;
                    }
                } else if (state == POST_DECIMAL) {
                    // after digit dot (#.), should be either digit or whitespace
                    if (Character.isDigit(ch)) {
                        // keep scanning ( so #.# becomes #.#, not just #.)
                        breaks[i] = false;
                    } else if (Character.isWhitespace(ch)) {
                        // whitespace after the number
                        breaks[i] = false;
                        state = NUMBER_WHITESPACE;
                    } else {
                        // anything else ends the number
                        state = UNKNOWN;
                    }
                } else if (state == WORD) { // currently scanning a word
                    // just keep scanning
                    if (Character.isWhitespace(ch)) {
                        // it's not a separator
                        // set state to a word followed by whitespace
                        breaks[i] = false;
                        state = WORD_WHITESPACE;
                    } else if (ch == '-') {
                        // The hyphen stays with the word without being marked, and the next
                        // non-whitespace character starts a new word. For "word-1" the marks fall
                        // at 0 and 5.
                        state = OTHER_WHITESPACE;

                    } else {
                        breaks[i] = false;
                    }
                } else if (state == OTHER) { // currently scanning other
                    // just keep scanning
                    if (Character.isWhitespace(ch)) {
                        // it's not a separator
                        // set state to a "word" followed by whitespace
                        breaks[i] = false;
                        // Any non-whitespace character after punctuation starts a new sequence, so
                        // "((" is marked at both characters.
                        state = OTHER_WHITESPACE;
                    } else {
                        // a new sequence starts here
                        state = UNKNOWN;
                    }
                } 
                
                
                // Letters start a word that runs until whitespace or a hyphen, so "ab1" and "a.b"
                // are each one word.
                if (state == UNKNOWN) {
                    // show this is the start of a word
                    breaks[i] = true;
                    // choose the next state
                    if (Character.isLetter(ch)) { // word can begin with letter
                        // start scanning as a word
                        state = WORD;
                    } else if (Character.isDigit(ch)) { // or digit, if so "number"
                        // start scanning as a number
                        state = NUMBER;
                    } else {
                        // start scanning as other
                        state = OTHER;
                    }
                }
            }
        }
        
        // finally, the break at the end of the text depends on whether
        // the text ends with whitespace
        char c = text.charAt(text.length() -1 );
        // Overwrites the mark the loop set for the virtual end space: true only when the real last
        // character is whitespace, so "ab " ends with true. The text must be non-empty, since
        // charAt(-1) throws StringIndexOutOfBoundsException.
        breaks[breaks.length - 1] = Character.isWhitespace(c);
        return breaks;
    }

    /**
     * Method to deal with word navigation using the PC platform paradigm
     */
    private boolean moveByWordTextPC(WmiViewNavigator navigator, int offset,
        int direction) throws WmiNoReadAccessException
    {
        // Direction 3 steps right; every other value is treated as leftward.
        int directionMovement = direction == WmiPositionedView.DIRECTION_RIGHT ? 1 : -1;
        @SuppressWarnings("unused")
        int directionLook = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : -1;
        boolean success = false;
        
        WmiView view = navigator.getReferenceView();
        int viewOffset = navigator.getViewOffset();
        
        // define all the basic data type we'll be using
        WmiTextView textView;
        String text;
        int currentOffset = viewOffset;
        
        // only text views are handled here
        if (view instanceof WmiTextView) {
            textView = (WmiTextView)view;
            text = textView.getText();
            // At the edge of the text view, hop to the neighbouring view on the same row. If the
            // reference view does not change there is no neighbour, and the caret is pinned to the
            // end (-1) or start (0). Landing in inline math or another text view finishes the
            // move.
            if ((direction == WmiPositionedView.DIRECTION_RIGHT && currentOffset >= text.length()) ||
                (direction == WmiPositionedView.DIRECTION_LEFT && currentOffset == 0)) {
                // then go to the next or previous view horizontally
                // if there is one, and if it's on the same row
                navigator.updateLeftRight(directionMovement);
                if (navigator.getReferenceView() == view) {
                    navigator.updatePosition(view, direction == WmiPositionedView.DIRECTION_RIGHT ? -1 : 0);
                    success = true;
                }
                view = navigator.getReferenceView();
                if (WmiViewUtil.findAncestorOfClass(view, WmiMathInlineView.class) != null) {
                    // an embedded math view is a success; we stop here
                    success = true;
                } else if (view instanceof WmiTextView) {
                    // moved into an adjacent text view
                    textView = (WmiTextView)view;
                    text = textView.getText();
                    currentOffset = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : -1;
                    success = true;
                }
            }
            
            // step past the current position
            currentOffset += directionMovement;
            
            // scan for the start of the next word or run of punctuation
            while (!success) {
                // Only the rightward end is checked here; leftward scanning stops at offset 0
                // below.
                if ((direction == WmiPositionedView.DIRECTION_RIGHT && currentOffset >= text.length()) ) {
                    // then go to the next or previous view horizontally
                    // if there is one, and if it's on the same row
                    navigator.updateLeftRight(directionMovement);
                    if (navigator.getReferenceView() == view) {
                        navigator.updatePosition(view, direction == WmiPositionedView.DIRECTION_RIGHT ? -1 : 0);
                        success = true;
                        continue;
                    }
                    view = navigator.getReferenceView();
                    if (WmiViewUtil.findAncestorOfClass(view, WmiMathInlineView.class) != null) {
                        // an embedded math view is a success; we stop here
                        success = true;
                        continue;
                    } else if (view instanceof WmiTextView) {
                        // moved into an adjacent text view
                        textView = (WmiTextView)view;
                        text = textView.getText();
                        currentOffset = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : -1;
                        success = true;
                        continue;
                    }
                }
                
                if (direction == WmiPositionedView.DIRECTION_RIGHT) {
                    // look right
                    if (currentOffset > 0) {
                        char currentChar = text.charAt(currentOffset);
                        char lastChar = text.charAt(currentOffset - 1);
                        // A stop is a letter or digit after a non-letter-or-digit, or punctuation
                        // after non-punctuation; whitespace is never a stop. For "ab, cd" from 0
                        // this stops at 2 (the comma), then at 4.
                        if ((Character.isLetterOrDigit(currentChar) && !Character.isLetterOrDigit(lastChar)) ||
                            (isPunctuation(currentChar) && !isPunctuation(lastChar))) {
                            // found the start of a word
                            navigator.updatePosition(view, currentOffset);
                            success = true;
                            continue;
                        }
                    
                        // keep scanning forwards
                        currentOffset++;
                    }
                } else {
                    // Leftward scanning uses the same test and otherwise stops at the start of the
                    // text.
                    if (currentOffset == 0) {
                        // reached the start of the text
                        navigator.updatePosition(view, currentOffset);
                        success = true;
                        continue;
                    } else {
                        // look left
                        char currentChar = text.charAt(currentOffset);
                        char lastChar = text.charAt(currentOffset - 1);
                        if ((Character.isLetterOrDigit(currentChar) && !Character.isLetterOrDigit(lastChar)) ||
                            (isPunctuation(currentChar) && !isPunctuation(lastChar))) {
                            // found the start of a word
                            navigator.updatePosition(view, currentOffset);
                            success = true;
                            continue;
                        }
                    
                        // keep scanning backwards
                        currentOffset--;
                    }
                }
            }
        }
        return success;
    }
    
    /**
     * Universal tester to check for pure punctuation chars
     */
    private boolean isPunctuation(char c) {
        // Anything that is not a letter, digit or whitespace counts, so symbols such as '+' are
        // included.
        return (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c));
    }

    /**
     * Method to deal with word navigation using the Mac platform paradigm
     */
    private boolean moveByWordTextMac(WmiViewNavigator navigator, int offset,
        int direction) throws WmiNoReadAccessException
    {
        int directionMovement = direction == WmiPositionedView.DIRECTION_RIGHT ? 1 : -1;
        // Rightward looks at the character after the caret (0) and leftward at the one before it
        // (-1).
        int directionLook = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : -1;
        boolean success = false;
        
        WmiView view = navigator.getReferenceView();
        int viewOffset = navigator.getViewOffset();
        
        // define all the basic data type we'll be using
        WmiTextView textView;
        String text;
        int currentOffset = viewOffset;
        
        // only text views are handled here
        if (view instanceof WmiTextView) {
            textView = (WmiTextView)view;
            text = textView.getText();
            if ((direction == WmiPositionedView.DIRECTION_RIGHT && currentOffset >= text.length()) ||
                (direction == WmiPositionedView.DIRECTION_LEFT && currentOffset == 0)) {
                // then go to the next or previous view horizontally
                // if there is one, and if it's on the same row
                navigator.updateLeftRight(directionMovement);
                if (navigator.getReferenceView() == view) {
                    navigator.updatePosition(view, direction == WmiPositionedView.DIRECTION_RIGHT ? -1 : 0);
                    success = true;
                }
                view = navigator.getReferenceView();
                if (WmiViewUtil.findAncestorOfClass(view, WmiMathInlineView.class) != null) {
                    // an embedded math view is a success; we stop here
                    success = true;
                } else if (view instanceof WmiTextView) {
                    // moved into an adjacent text view
                    textView = (WmiTextView)view;
                    text = textView.getText();
                    currentOffset = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : -1;
                    success = true;
                }
            }
            
            // moves char by char until it finds a letter or digit
            while (!success && !Character.isLetterOrDigit(text.charAt(currentOffset + directionLook))) {
                currentOffset += directionMovement;
                if ((direction == WmiPositionedView.DIRECTION_RIGHT && currentOffset >= text.length()) ||
                    (direction == WmiPositionedView.DIRECTION_LEFT && currentOffset <= 0)) {
                    navigator.updateLeftRight(directionMovement);
                    if (navigator.getReferenceView() == view) {
                        navigator.updatePosition(view, direction == WmiPositionedView.DIRECTION_RIGHT ? -1 : 0);
                        success = true;
                        continue;
                    }
                    view = navigator.getReferenceView();
                    if (WmiViewUtil.findAncestorOfClass(view, WmiMathInlineView.class) != null) {
                        // an embedded math view is a success; we stop here
                        success = true;
                    } else if (view instanceof WmiTextView) {
                        // moved into an adjacent text view
                        textView = (WmiTextView)view;
                        text = textView.getText();
                        // Entering a new view leftward starts after its last character.
                        currentOffset = direction == WmiPositionedView.DIRECTION_RIGHT ? 0 : text.length();
                    }
                }
            }
            
            // scan to the end of the word
            while (!success) {
                if ((direction == WmiPositionedView.DIRECTION_RIGHT && currentOffset >= text.length()) ||
                    (direction == WmiPositionedView.DIRECTION_LEFT && currentOffset == 0)) {
                    // Running off the text while inside a word puts the caret at the view's end
                    // (-1) or start (0).
                    navigator.updatePosition(view, direction == WmiPositionedView.DIRECTION_RIGHT ? -1 : 0);
                    success = true;
                    return success;
                }
                
                // still inside the word
                if (Character.isLetterOrDigit(text.charAt(currentOffset + directionLook))) {
                    currentOffset += directionMovement;
                } else {
                    // special case for a dot
                    if (text.charAt(currentOffset + directionLook) == '.') {
                        // a dot between digits is part of a number, so keep going
                        // as long as we're not going out of range
                        if ((currentOffset + directionLook - 1 >= 0) &&
                            (currentOffset + directionLook + 1 < text.length()) &&
                            Character.isDigit(text.charAt(currentOffset + directionLook -1 )) &&
                            Character.isDigit(text.charAt(currentOffset + directionLook + 1))) {
                            currentOffset += directionMovement;
                        } else {
                            // otherwise the word ends here
                            navigator.updatePosition(view, currentOffset);
                            success = true;
                        }
                    } else {
                        // any other character ends the word
                        navigator.updatePosition(view, currentOffset);
                        success = true;
                    }
                }
            }
        }
        
        return success;
    }
	
    /**
     * Method to handle math views, either inside text or inside a modeless view. This is called only when
     * doing word-navigation
     */
    private boolean moveByWordMath(WmiViewNavigator navigator, int offset, int direction) throws WmiNoReadAccessException {
        boolean success = false;
        WmiView reference = navigator.getReferenceView();
        WmiMathInlineView mathView =
        (WmiMathInlineView)WmiViewUtil.findAncestorOfClass(reference, WmiMathInlineView.class);
        
        if (direction == WmiPositionedView.DIRECTION_RIGHT) {
            // update to end of text of reference view, fairly easily
            if (reference instanceof WmiMathTextView) {
                WmiMathTextView textReference = (WmiMathTextView)reference;
                // Both -1 and the text length denote the end of the view, so the caret only jumps
                // to the end when it is elsewhere.
                if (navigator.getViewOffset() != -1 && navigator.getViewOffset() != textReference.getLength()) {
                    navigator.updatePosition(textReference, -1);
                    success = true;
                }
            }
            // Next math text view inside the same inline math, at its end; failing that, leave the
            // math for the next view of any kind in the document, at offset 0.
            if (!success) {
                // go to next view in this math
                WmiView nextView =
                WmiViewUtil.findNextDescendantOfClass(mathView, reference,
                    WmiMathTextView.class);
                if (nextView != null) {
                    navigator.updatePosition(nextView, -1);
                    success = true;
                } else {
                    // try to exit math
                    nextView =
                    WmiViewUtil.findNextDescendantOfClass(
                        mathView.getDocumentView(), mathView, WmiView.class);
                    if (nextView != null) {
                        navigator.updatePosition(nextView, 0);
                        success = true;
                    }
                }
            }
        }
        if (direction == WmiPositionedView.DIRECTION_LEFT) {
            if (reference instanceof WmiMathTextView) {
                WmiMathTextView textReference = (WmiMathTextView)reference;
                if (navigator.getViewOffset() != 0) {
                    navigator.updatePosition(textReference, 0);
                    success = true;
                }
            }
            // Mirrors the rightward case: previous math text view at its start, else the previous
            // document view at its end (-1).
            if (!success) {
                WmiView nextView =
                WmiViewUtil.findPreviousDescendantOfClass(mathView, reference,
                    WmiMathTextView.class);
                if (nextView != null) {
                    navigator.updatePosition(nextView, 0);
                    success = true;
                } else {
                    // try to exit math
                    nextView =
                    WmiViewUtil.findPreviousDescendantOfClass(
                        mathView.getDocumentView(), mathView, WmiView.class);
                    if (nextView != null) {
                        navigator.updatePosition(nextView, -1);
                        success = true;
                    }
                }
            }
        }
        return success;
        
        
    }

    /**
     * Method to navigate to the next/previous word. This method will automatically
     * determine if it is moving through regular text or whether it has to navigate
     * within the math environment.
     */
    protected boolean moveByWord(WmiViewNavigator navigator, int offset, int direction) throws WmiNoReadAccessException
    {
        boolean success = false;
        WmiView view = navigator.getReferenceView();
        
        // Only called with an inline math ancestor for the math branch, so mathView in
        // moveByWordMath is non-null.
        if (WmiViewUtil.findAncestorOfClass(view, WmiMathInlineView.class) == null) {
            // this is some text; check if we're on mac or pc
            if (RuntimePlatform.isMac()) {
                success = moveByWordTextMac(navigator, offset, direction);
            } else {
                success = moveByWordTextPC(navigator, offset, direction);
            }
        } else {
            // Math cursor movement is the same on every platform
            success = moveByWordMath(navigator, offset, direction); 
        }
        return success;
    }


    

    protected boolean moveByLine(WmiViewNavigator navigator, int direction) throws WmiNoReadAccessException
    {
        boolean success = true;
        // Going right moves down a row to offset 0, and going left moves up a row to the end of
        // its text. The word move is then retried from there, which can recurse row by row. True
        // is returned whenever the row changed, whatever the retry gave.
        if (direction == WmiPositionedView.DIRECTION_RIGHT && navigator.updateRow(1)) {
            navigator.updateOffset(0);
            this.updatePosition(navigator);
        } else if (direction == WmiPositionedView.DIRECTION_LEFT && navigator.updateRow(-1)) {
        String text = navigator.getText();
            navigator.updateOffset(text.length());
            this.updatePosition(navigator);
        } else {
            success = false;
        }
        
        return success;
    }
    
    /**
     * Walk through the path and find the next model. If the viewOffset position
     * is before the end of the view, set the model to that view and the index
     * to the end of the view.
     * If the index is at the end of the source view, (i.e. the viewOffset is the index
     * of the end of the view), then find the next model in the direction.
     * @throws WmiNoReadAccessException
     */
    protected boolean moveByModel(WmiViewNavigator navigator, int direction) throws WmiNoReadAccessException
    {
        boolean success = false;
        WmiView view = navigator.getReferenceView();
        int viewOffset = navigator.getViewOffset();
        
        int length = WmiViewNavigator.getWidth(view);
        
        // What follows is a set of special cases for moving in each possible direction,
        // if the view reports something other than a position at its end.
        if (direction == WmiPositionedView.DIRECTION_RIGHT && viewOffset < length - 1) {
            navigator.updatePosition(view, length - 1);
            success = true;
        } else if (direction == WmiPositionedView.DIRECTION_LEFT && viewOffset > 0) {
            navigator.updatePosition(view, 0);
            success = true;
        } 
        // Otherwise we walk up the hierarchy looking for the next view
        else {
            WmiView next = null;
            if (WmiViewUtil.isTraversableView(view)) {
                next = ((WmiTraversableView)view).getNextView(direction);
            }
            // Climbs through traversable ancestors until one offers a next view in this direction;
            // a non-traversable parent ends the climb.
            while (next == null) {
                WmiView parent = view.getParentView(); 
                if(WmiViewUtil.isTraversableView(parent)) {
                    // Keep walking up until we run out of 
                    // views that can take us elsewhere
                    next = ((WmiTraversableView)parent).getNextView(direction);
                    view = parent;
                } else {
                    break;
                }
            }

            if(next != null) {
                // If the next view is math, position the caret in it.
                if(isMath(next)) {
                    int pos = (direction == WmiPositionedView.DIRECTION_LEFT ? 0 : (WmiViewNavigator.getWidth(next) - 1));
                    navigator.updatePosition(next, pos);
                    success = true;
                }
            } else {
                // Move by line if none of the above moves worked
                success = moveByLine(navigator, direction);
            }
        }
        
        return success;
    }

    
    protected void emergeFrom2dMath(WmiViewNavigator navigator, int offset)
    {
        WmiView reference = navigator.getReferenceView();
        // Climbs out of math text and inline math views through WmiInlineView ancestors; a null
        // ancestor also ends the loop.
        while((reference instanceof WmiMathTextView) || (reference instanceof WmiMathInlineView)) {
            // We need to escape this reference, so look for an inline view as the current view's parent
            reference = WmiViewUtil.findAncestorOfClass(reference, WmiInlineView.class);
        }

        // Force the current view to be the escaped reference view.
        if((reference != null) && (reference != navigator.getReferenceView())) {
                navigator.updatePosition(reference, offset);
            }
    }
 

    protected boolean isMath(WmiView view)
    {
        boolean math = false;
        if (view != null) {
            if (view.getModel() instanceof WmiMathModel) {
                math = true;
            }
        }
        return math;
    }

    /**
     * Moves by word in the current direction, and falls back to moving
     * by line if that fails.
     */
    @Override
    public boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException
    {
        boolean success = false;
        
        WmiView view = navigator.getReferenceView();
        int dir = this.getDirection();
        this.isMath(view);
        
        if (!success) {
            // lets try to use word by word navigation
            int offset = navigator.getOffset();
            if (dir == WmiPositionedView.DIRECTION_LEFT) { // going backwards
                // At offset 0 going left, or at the end of the text going right, word movement is
                // skipped and the move goes straight to the adjacent row.
                if (offset > 0) {
                    success = moveByWord(navigator, offset, dir);
                }
            } else if (dir == WmiPositionedView.DIRECTION_RIGHT) { // going forwards
                String text = navigator.getText();
                if (offset < text.length()) {
                    success = moveByWord(navigator, offset, dir);
                }
            }

            // if the previous case moved
            // by word failed, try to move by line
            if (!success) {
				success = moveByLine(navigator, dir);
            }
        }
        
        return success;
        
    }
    
    /**
     * 2 means left and 3 means right; every direction test in this class relies on these codes.
     */
    protected abstract int getDirection();
}
