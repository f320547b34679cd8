package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.math.WmiMathCaret;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiUnicodeMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.MissingResourceException;

import javax.accessibility.AccessibleContext;

/**
 * A view for a simple text model.
 * 
 */
public class WmiTextView extends WmiGenericView implements WmiTraversableView,
    WmiAdjustableTextBounds
{

    /**
     * Chars below this value go through the stricter ASCII branch of isValidJapaneseBreakpoint.
     */
    private static final int LOW_ASCII_LIMIT = 128;

    /**
     * Defines a slight adjustment to the caret width for italics. The caret is
     * wider in italics than in normal font which is fine when displayed on
     * screen (in fact if feels right since the caret is generally cut off by
     * font glyphs in the bolder fonts. However in some italic fonts the caret is
     * also too wide. We can't get the correct caret width by using screen font
     * metrics when we're printing, so we adjust for the extra width by hand
     * here.
     */
    private static final float ITALIC_ADJUST = 0.194f;

    /**
     * Offset of the underline for any styled text
     */
    public static final int UNDERLINE_OFFSET = 1;

    //Dotted lines
    private static final float[] COMPOSED_DASH = new float[] { 3.0f, 4.0f };
    /**
     * Dashed stroke for input-method underlines: width 2, 3 on and 4 off.
     */
    public static final BasicStroke COMPOSED_STROKE = new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, COMPOSED_DASH, 0.0f);
    public static final BasicStroke CONVERTED_STROKE = new BasicStroke(3.0f);

    /**
     * Superscripts and subscripts are laid out at 0.8 of the zoom; zoom 100 gives 80.
     */
    public static final float SUPERSCRIPT_SCALE_FACTOR = 0.8f;
    /**
     * Fraction of the laid-out height that a superscript is raised, or a subscript (0.35) lowered,
     * in layoutView.
     */
    public static final float SUPERSCRIPT_RAISE_FACTOR = 0.5f;
    public static final float SUBSCRIPT_LOWER_FACTOR = 0.35f;
    
    /**
     * Characters that isValidJapaneseBreakpoint will not put at the start of a line; they are
     * loaded into noStarts by the static initializer.
     */
    private static final char[] JAPANESE_NO_STARTS = { 
    	0xFF64, 0xFF61, 0xFF63,	//Half width ones
    	0xFF71, 0xFF72, 0xFF73, 0xFF74, 0xFF75, 0xFF82, 0xFF94, 0xFF95, 0xFF96, 0xFF9C, 0xFF76, 0xFF79, 0xFF70, 0xFF9E, 0xFF9F,
    	0xFF1B, 0xFF1A, 0xFF0E, 0x3001, 0x3002, 0xFF0C, 0xFF1F, 0xFF01, 0xFF09, 0xFF3D, 0x300D, 0xFF5D,
    	0x3042, 0x3044, 0x3046, 0x3048, 0x304A, 0x3064, 0x3084, 0x3086, 0x3088, 0x308F,
    	',', '.', ':', ';', '?', '!', ')', ']', '}',
    };
    /**
     * Characters that isValidJapaneseBreakpoint will not leave at the end of a line; they are
     * loaded into noEnds by the static initializer.
     */
    private static final char[] JAPANESE_NO_ENDS = { 
    	0xFF08, 0xFF3B, 0x300C, 0x3012,
    	0xFF04, 0xFF20, 0xFFE5, 0xFF03,
    	0x2018, 0x201C, 0x3014, 0x3008, 0x300A, 0x300E, 0x3010, 0xFFE0, 0xFFE1, 0xA7,
    	'(', '[', '{', 0xA2, '\\', '$', '@', '#',    	
    };
    /**
     * Used as sets: only presence matters. A character that was never put returns null from get.
     */
    private static WmiUnicodeMapper noStarts = new WmiUnicodeMapper(); 
    private static WmiUnicodeMapper noEnds = new WmiUnicodeMapper(); 

    private static String undoInsertText = null;
    private static String undoDeleteText = null;

    static {
    	int i;
    	
    	for (i = 0; i < JAPANESE_NO_STARTS.length; i++) {
    		noStarts.put(JAPANESE_NO_STARTS[i], Boolean.TRUE);
    	}
      for (i = 0; i < JAPANESE_NO_ENDS.length; i++) {
      		noEnds.put(JAPANESE_NO_ENDS[i], Boolean.TRUE);
      	}

        // A missing resource is only logged, so the class still loads and the undo names stay
        // null.
        try {
            WmiResourcePackage rb = WmiResourcePackage
                .getResourcePackage("com.tallezo.mathdoc.view.resources.View");
            undoInsertText = rb.getStringForKey("InsertText.undo");
            undoDeleteText = rb.getStringForKey("DeleteText.undo");
        } catch (MissingResourceException e) {
            WmiErrorLog.log(e);
        }
    }

    protected WmiTextLayout layout = null;
    protected WmiFontAttributeSet attributes = null;
    protected int baselineAdjust = 0;

    public WmiTextView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public static String getUndoInsertTextName() {
        return undoInsertText;
    }

    public String debugPrint(int indent) throws WmiNoReadAccessException {
        return System.getProperty("line.separator")
            + createIndent(indent) + "<Text x = " + x + " y = " + y
            + " width = " + width + " height = " + height + ">" + getText()
            + "</Text>";
    }

    public boolean isRepeatable() {
        return false;
    }

    public int getTraversalType() {
        return SUB_TRAVERSAL;
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {
            String text = getText();
            int glyphCount = 0;
            WmiModel model = getModel();
            WmiMathDocumentView docView = getDocumentView();
            boolean forPrint;
            
            if (docView != null) {
                forPrint = docView.isPrintView();
            } else {
              forPrint = false;
            }
            
            
            if (model == null) {
                WmiErrorLog.log(new Exception("null model: might be pointing to a dead view"));
            }
            // get the basic element attributes
            attributes = (WmiFontAttributeSet) model.getAttributesForRead();

            // Compute the layout with the correct zoom
            int zoom = getCorrectedZoomFactor();
            Font font = WmiFontResolver.getFont(attributes, zoom, forPrint);
            boolean superscript = attributes.isSuperscript();
            boolean subscript = attributes.isSubscript();
            if (model instanceof WmiAbstractMathTokenModel) {
                glyphCount = ((WmiAbstractMathTokenModel) model).getGlyphCount();
            }

            // A positive glyph count is only ever set when the model is a
            // WmiAbstractMathTokenModel, so the cast below cannot fail.
            if (glyphCount > 0) {
                WmiAbstractMathTokenModel token = (WmiAbstractMathTokenModel) model;
                boolean isMath = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH) != null;
                layout = WmiTextLayout.createTextLayout(token, font,
                    getDocumentView(), isMath);
                width = layout.getWidth();
                baseline = layout.getBaseline();
                height = layout.getHeight();
            } else {
                if (text != null && text.length() > 0) {
                    boolean isMath = WmiModelUtil.findAncestorOfTag(model, WmiModelTag.MATH) != null;
                    layout = WmiTextLayout.createTextLayout(text, font,
                        getDocumentView(), isMath);
                    width = layout.getWidth();
                    baseline = layout.getBaseline();
                    height = layout.getHeight();
                } else {
                    layout = null;
                    width = getEmptyTextWidth();
                    // empty text: take the baseline and height from the font metrics
                    WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
                    baseline = metrics.getFontProperty(WmiFontMetrics.LINE_LEADER, forPrint) +
                               metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrint);
                    // the height is the baseline plus the descent
                    height = baseline +
                                  metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, forPrint);
                }
            }

            //Deal with superscripts and subscripts
            baselineAdjust = 0;
            // A superscript keeps its baseline and grows the box downwards, and the text is drawn
            // at baseline + baselineAdjust. With height 20, baselineAdjust is -10, height becomes
            // 30 and baseline 30, so the text still sits on 20. A subscript of height 20 gets +7
            // and height 27, and its text is drawn 7 below the unchanged baseline.
            if (superscript) {
                baselineAdjust -= Math.round(height * SUPERSCRIPT_RAISE_FACTOR);            	
            	height -= baselineAdjust;
            	baseline -= baselineAdjust;
            } else if (subscript) {
                baselineAdjust += Math.round(height * SUBSCRIPT_LOWER_FACTOR);            	
            	height += baselineAdjust;            	
            }
            super.layoutView();
        }
    }

    /**
     * Get the zoom factor, scaled down for superscripts and subscripts.
     */
    public int getCorrectedZoomFactor() throws WmiNoReadAccessException {
        // Besides returning the zoom, this re-reads and replaces the attributes field from the
        // model.
        int zoom = getZoomFactor();
        WmiModel model = getModel();
        attributes = (WmiFontAttributeSet) model.getAttributesForRead();
        boolean superscript = attributes.isSuperscript();
        boolean subscript = attributes.isSubscript();
        // if we're superscripting, scale the font
        if (superscript || subscript) {
            zoom = Math.round(zoom * SUPERSCRIPT_SCALE_FACTOR);
        }
        return zoom;
    }

    /**
     * Gets the layout
     * 
     * @return The layout
     */
    public WmiTextLayout getLayout() {
        return layout;
    }

    /**
     * Gets the foreground color
     * 
     * @return the foreground color
     */
    public Color getForegroundColor() {
        // Null until layout or setLayout has set the attributes; a new Color is created on every
        // call.
        return (attributes != null) ? new Color(attributes.getForeground()) : null;
    }

    /**
     * Adjusts the widths of this view to account for any kerning that may be
     * specified by the layout.
     * 
     * @param pre
     *            A boolean indicating whether or not to take the pre-kerning
     *            adjustment
     * @param post
     *            A boolean indicating whether or not to take the post-kerning
     *            adjustment
     */
    public void applyKerningAdjustment(boolean pre, boolean post) {
        if (layout != null && enableKernAdjust()) {
            layout.applyKerningAdjustment(pre, post);
                // Kerning changes the layout width, so the view width is rebuilt from it plus the
                // padding.
                width = layout.getWidth() + getLeftPadding() + getRightPadding();
        }
    }

    /**
     * Compute the horiztonal space to reserve before this views bounds
     * 
     * @return The width to reserve before this view, taking into account
     *         kerning
     */
    public int computePreKernAdjustment() {
        return layout != null ? (int) layout.computePreKernAdjustment() : 0;
    }

    /**
     * Compute the horiztonal space to reserve after these view bounds
     * 
     * @return The width to reserve after this view, taking into account kerning
     */
    public int computePostKernAdjustment() {
        return layout != null ? (int) layout.computePostKernAdjustment() : 0;
    }

    /**
     * Computes the space above for the text, taking into account any ascenders
     * drawn above the baseline
     * 
     * @return The space needed above the text, taking height of ascenders into
     *         account
     */
    public int computeSpaceAbove() {
        // Without a layout, the full height is reported for both the space above and the space
        // below.
        return layout != null ? layout.computeSpaceAbove() : getHeight();
    }

    /**
     * Computes the space below for the text, taking into account any decenders
     * drawn below the baseline
     * 
     * @return The space needed below the text, taking height of decenders into
     *         account
     */
    public int computeSpaceBelow() {
        return layout != null ? layout.computeSpaceBelow() : getHeight();
    }

    /**
     * Sets the layout
     * 
     * @param layout
     *            The layout
     */
    protected void setLayout(WmiTextLayout layout, WmiFontAttributeSet attributes, int baselineAdjust) {
        this.layout = layout;
        this.width = layout.getWidth();
        this.baseline = layout.getBaseline();
        this.height = layout.getHeight();
        this.attributes = attributes;
        this.baselineAdjust = baselineAdjust;
    }

    /**
     * Scans for the best line break in this text, resuming from info.nextStart when the same view
     * is continued. nextStart is consumed and reset to -1 so that a stale value never survives a
     * call that records nothing. If info refers to another view or has no start, the scan restarts
     * at offset 0 with freshly fetched text, which is cached in info.activeText for later calls on
     * this view. Returns false only when no breakpoint was found and some width of this view
     * remains after the start offset.
     */
    public boolean extractNextBreakpoint(WmiParagraphView.WmiBreakInfo info, boolean forceBreak)
            throws WmiNoReadAccessException {
        int start = info.nextStart;
        info.nextStart = -1;

        String text = info.activeText;
        if ((info.view != this) || (start < 0)) {
            info.view = this;
            text = null;
            start = 0;
        }
        if (text == null) {
            try {
                text = getText();
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            info.activeText = text;
        }

        int absoluteWidthToStart = info.width;
        int relativeWidthToStart = 0;
        boolean foundBreakpoint = false;

        if (text != null && text.length() > 0 && layout != null) {
            int length = text.length();
            char lastChar = '\0';

            // We compute the change in the width of the composite view resulting
            // from including
            // additional characters to the end of the content. If the change in
            // the width, plus
            // the width of all previous views (as indicated by local variable
            // <absoluteWidthToStart>) remains
            // less than the width that we are allowed to extend to, we update our
            // best known
            // cut-point.
            //
            boolean isJapanese = StringTools.isJapaneseText(text);
            int widthToBreak = 0;
        
            // We need the shaped with of all text up to the start offset
            // since we might be adding a split offset to an already
            // shaped text string.  In the case that start is non-zero we
            // calculate the total displacement from where we expect
            // to draw our next string and that actually specified
            // by that string by using the model width of the relevant
            // sub-strings.  Here we also have to include the difference
            // between the view width and the true model width.  If
            // we ignore this then we will be accumulating this error factor
            // with every split but the correct error is always the 
            // difference between the two at the current string start.
            relativeWidthToStart = layout.getCaretPosition(start, true);

            for (int i = start; i < length; i++) {
                boolean breakpoint = false;

                // determine whether there is an allowable line break between char_i and char_(i+1)
                //
                // TODO: at some point, a more sophisticated way of dealing with word breaks will be necessary.
                //
                // TODO: A word should be able to break in the middle between a number and a variable name,
                // without the variable name itself having to explicitly be split into pieces. The standard example (that
                // isn't a rendering thing) is "2x" - it should be possible to break between the 2 and the x, but currently
                // this does not work since there is no break defined between number and variable.
                //
                char ch = 0;

                try {
                    ch = text.charAt(i);
                } catch (java.lang.Exception e) {
                    WmiErrorLog.log(e);
                }

                // Complicated rule set for where to split a symbol for non Japanese text
                if (Character.isWhitespace(ch)
                    || (lastChar == '.' && !Character.isDigit(ch))
                    || (lastChar == '-' && !(Character.isDigit(ch) || ch == '.' || ch == '>'))
                    || (lastChar == '+' && !(Character.isDigit(ch) || ch == '.'))
                    || lastChar == '*'
                    || lastChar == '!'
                    || lastChar == '?'
                    || lastChar == ')'
                    || lastChar == ']'
                    || lastChar == '='
                    || lastChar == ','
                    || lastChar == ';'
                    || lastChar == '}'
                    || ch == '('
                    || ch == '['
                    || ch == '{'
                    || (ch == '-' && Character.isDigit(lastChar))
                    || Character.isWhitespace(lastChar)) {
                    breakpoint = true;
                } else {
                	// Japanese text may additionally break between most characters
                    if (isJapanese) {
                    	breakpoint = isValidJapaneseBreakpoint(ch, lastChar);
                    }				// if is Japanese.
                }				// Split for symbol

                // Compute the increase in the length of the composite view if we break here
                //
                if (breakpoint) {
                	int nextWidth;

                    // Widths are measured from the paragraph start: the width before this view,
                    // minus the shaped width already consumed up to start, plus the caret position
                    // at i. For example, info.width 100, start caret 40 and caret at i 70 give
                    // 130.
                    widthToBreak = absoluteWidthToStart - relativeWidthToStart + layout.getCaretPosition(i, true);

                    // The first breakpoint that overflows stops the scan, and the last one
                    // recorded that fits stands. forcedBreak is set only when such an earlier
                    // breakpoint exists.
                    if (widthToBreak > info.breakWidth) {
                        if (foundBreakpoint) {
                            info.forcedBreak = true;
                        }
                        break;
                    }
                    else if (ch == '\n' || ch == '\r') {
                        nextWidth = widthToBreak;

                        // we need to skip over the <ch> symbol, and also the potential next one (CR/LF ...)
                        int nextStartIndex = i + 1;

                        // Either order of CR and LF counts as one terminator, so the partner
                        // character is skipped too. In "a\r\nb" a break at 1 gives a next start of
                        // 3.
                        char skipChar = ch == '\n' ? '\r' : '\n';

                                            if (i < length - 1) {
                                                ch = text.charAt(i + 1);
                                                if (ch == skipChar) {
                                                    nextStartIndex++;
                                                }
                                            }

                        foundBreakpoint = true;
                        info.update(this, i, nextStartIndex, nextWidth, nextWidth, true, false);
                        break;
                    }
                    else if (!info.explicitBreaksOnly) {
                        int nextStartIndex = i;
                        // A break at i falls before character i. Whitespace there is consumed, so
                        // the next line starts after it; any other character starts the next line.
                        if (Character.isWhitespace(ch)) {
                            nextStartIndex++;
                        }

                        // Note, we must include the width of all previous views
                        // within the paragraph view when defining the next start
                        // width. This next start width is the value that is
                        // expected to be passed in as <width> when we break
                        // a paragraph and call this function on a paragraph's
                        // internal views.
                        //
                        int widthAfterBreak = absoluteWidthToStart - relativeWidthToStart + layout.getCaretPosition(nextStartIndex, true);
                        info.update(this, i, nextStartIndex, widthToBreak, widthAfterBreak, false, false);
                        foundBreakpoint = true;
                    }
                }
                lastChar = ch;
            }
            
            // if no breaks were found, then force a break in the middle
            // of text, assuming that a forced breapoint here is suitable	
            if (!info.explicitBreaksOnly && !foundBreakpoint && forceBreak) {
                int limit = info.breakWidth - (absoluteWidthToStart - relativeWidthToStart);
                Point pt = new Point(limit, 0);
                int offset = getOffset(pt);
                if (offset > start) {
                    widthToBreak = absoluteWidthToStart - relativeWidthToStart + layout.getCaretPosition(offset, true);

                    // If the entire text view is going to be included in the paragraph,
                    // there is no next start.
                    int nextStartIndex = (offset != getLength() ? offset : -1);
                    info.update(this, offset, nextStartIndex, widthToBreak, widthToBreak, true, true);
                    foundBreakpoint = true;
                }
            }            
        }
       
        if (!foundBreakpoint && (this.getWidth() - relativeWidthToStart) != 0) {
            return false;
        }

        return true;
    }
    
    /**
     * Chars below LOW_ASCII_LIMIT may only begin a new line when the previous char is at or above
     * the limit and is not in noEnds. A run of ASCII, such as a function name and its brackets, is
     * therefore never split by this rule. Other chars may break unless the char is in noStarts or
     * the previous char is in noEnds.
     */
    private boolean isValidJapaneseBreakpoint(char ch, char lastCh) {
    	boolean isValid = false;
    	
        // Beaufy of japanese line splitting is that a split
        // can generally occur anywhere that is not the result of handling
        // kanji to hiragana etc or one of the invalid characters
        // above.  Brckets and other punctuation are a little
        // trickier to handle, since their is no valid side for
        // these.  We choose to split only when we are not inside of
        // the brackets.

        // We treat values less than 128 differently
        // as these are possibly methods names, or brackets
        // or other mathematical symbols that we either don't
        // want at the start of a line or want them to stick
        // to the previous line.  Often it is a bad idea
        // for a function call to split between the brackets.
        if (ch < LOW_ASCII_LIMIT) {
            // The range checking for this case is a little strange.
            // The semantics of what we want to allow for a split is a lower
            // ascii value, then a valid low sided bracket.
            if ((lastCh >= LOW_ASCII_LIMIT) && (noEnds.get(lastCh) == null)) {
                isValid = true;
            }
        } else if ((noStarts.get(ch) == null) && (noEnds.get(lastCh) == null)) {
            isValid = true;
        }
    
        return isValid;
    }
    
    /**
     * The fragment shares this view's model and shows only the characters from startIndex up to
     * endIndex.
     */
    public WmiView createViewFragment(int startIndex, int endIndex) throws WmiNoReadAccessException {
        return new WmiTextFragmentView(getModel(), getDocumentView(),  startIndex, endIndex);
    }

    public WmiView createViewFragment(int startIndex) throws WmiNoReadAccessException {
        return createViewFragment(startIndex, getTraversableCount());
    }

    /**
     * Gets the text for this data view. This is just the text for the data model
     * that is being represented.
     * 
     * @return The text of the data view. Returns null if no text can be obtained
     */
    public String getText() throws WmiNoReadAccessException {
        // Returns null when the model is not a WmiTextModel.
        String text = null;
        // get the text from the model
        if (getModel() instanceof WmiTextModel) {
            WmiTextModel model = (WmiTextModel) getModel();
            text = model.getText();
        }
        return text;
    }

    /**
     * Returns the character length of the text view
     * 
     * @return The length of the text (in number of characters)
     */
    public int getLength() throws WmiNoReadAccessException {
        // The model must be a WmiTextModel, or the cast throws.
        WmiTextModel m = (WmiTextModel) getModel();
        return m.getLength();
    }

    /**
     * Gets the character offset for a given point.
     * 
     * @param pt
     *            A point to look up in the text layout
     * @return An offset from the begining, in number of characters, or 0 if
     *         there is no layout
     */
    public int getOffset(Point pt) {
        // Returns 0 without a layout, which callers treat as no usable split position.
        int offset = 0;
        if (layout != null) {
            offset = layout.getIndex(pt);
        }
        return offset;
    }

    /**
     * Gets the offset in coordinates of a given index
     * 
     * @param index
     *            An index into the text to obtain the horizontal coordinate of
     * @return The starting horizontal coordinate for the given character.
     */
    public int getHorizontalOffset(int index) {
        int offset = 0;
        if (layout != null) {
            offset = layout.getCaretPosition(index, true);
        }
        return offset;
    }

    /**
     * Sets the position marker within the view.
     * 
     * @param offset
     *            The offset (in number of characters) from the begining of the
     *            text in this view.
     */
    public void setPositionMarker(int offset) {
		// An offset of -1 places the marker at the end of the text. All work happens under a model
		// read lock, and unlock runs only if the lock was actually taken.
		WmiModel model = getModel();
		if (WmiModelLock.readLock(model, true)) {
			try {
				if (offset == -1) {
					offset = getTraversableCount();
				}

				WmiMathDocumentView docView = getDocumentView();
				if (docView != null) {
					WmiCaret caret = docView.getCaret();
					boolean setMarker = false;
					// Use a plain text caret when there is none or the
					// current one is a math caret.
					if (caret == null || caret instanceof WmiMathCaret) {
						caret = new WmiCaret(docView);
						setMarker = true;
					}

					synchronized (docView.getTreeLock()) {
						// caretBounds is one static array shared by every text view, so it is
						// filled and read inside a single synchronized block.
						synchronized (caretBounds) {
							WmiScrollableContainerView container = WmiViewUtil
									.findEnclosingContainer(this);
							getCaretBounds(container, offset, caretBounds);
							caret.updateCaretBounds(container, caretBounds[0],
									caretBounds[1], caretBounds[2],
									caretBounds[3]);
						}
					}
					caret.updateView(this, offset);

					if (setMarker) {
						docView.setPositionMarker(caret);
					}
					caret.show();
				} else {
					WmiErrorLog
							.log(new Exception("unable to find document view"));
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.readUnlock(model);
			}
		}
	}

    /**
     * Gets the caret bounds, computed at a given container coordinate reference
     * frame.
     * 
     * @param container
     *            The reference coordinates for computing the return position
     *            value. This is the usually the top-level jscrollpane
     * @param offset
     *            The character offset of the caret
     *
     */
    protected int[] getCaretBounds(WmiScrollableContainerView container, int offset) throws WmiNoReadAccessException {
        return getCaretBounds(container, offset, null);
    }

    private int[] getCaretBounds(WmiScrollableContainerView container, int offset,
        int[] bounds) throws WmiNoReadAccessException {
        int[] res = (bounds != null) ? bounds : new int[4];

        int length = getLength();
        WmiTextModel model = (WmiTextModel) getModel();
        WmiFontAttributeSet set = (WmiFontAttributeSet) model
            .getAttributesForRead();
        Font font = WmiFontResolver.getFont(set, getZoomFactor(),
            getDocumentView().isPrintView());

        int horizontalOffset = 0;
        if (length > 0) {
            // At or past the end, the caret goes after the last character. With length 5 and
            // offset 5, the position after index 4 is used. Empty text leaves the offset at 0.
            int index = (offset < length) ? offset : length - 1;
            horizontalOffset = getCaretPosition(index, (offset < length));
        }

        WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
        // Under normal circumstances, we want the caret to extend the full bounds of the line
        // that is defined by the baseline. The code below gets the appropriate values from
        // the font, and then forces the caret to extend that amount.
        boolean isPrinting = getDocumentView().isPrintView();
        int ascent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, isPrinting);
        int descent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT, isPrinting);
        int caretHeight = ascent + descent;

        WmiMathDocumentView docView = getDocumentView();

        Point pt = WmiViewUtil.getAbsoluteOffset(this);
        // only adjust the point if a container other than the document view is specified
        if (container != null && container != docView) {
            Point origin = WmiViewUtil.getAbsoluteOffset(container);
            pt.x = pt.x - origin.x;
            pt.y = pt.y - origin.y;
        }

        if (docView != null) {
            int top, bottom;
            int left = pt.x + horizontalOffset + getLeftPadding();
            int right = left;
            top = pt.y + this.baseline - ascent;
            bottom = top + caretHeight;

            // Italics needed an extra adjustment since we want the caret to look normal.  Since
            // we are using the screen font metrics here to help with printing, and those
            // are wrong for italics (the text is too wide), we adjust here by hand.
            if (font.isItalic()) {
                // Italic fonts get a wider right edge and a shorter bottom. With baseline 20 and
                // height 25, right grows by 3 (3.88 truncated) and bottom shrinks by 0 (0.97
                // truncated).
                int adjust = (int) (ITALIC_ADJUST * this.getBaseline());
                right += adjust;
                adjust = (int) (ITALIC_ADJUST * (this.getHeight() - this.getBaseline()));
                bottom -= adjust;
            }
            
            //Compensate for superscripts or subscripts.  Should be 0 if none exist.
            if (baselineAdjust != 0 ) {
                top += baselineAdjust;
                bottom += baselineAdjust;
                
                //Ensure that we are inside the correct bounds
                if (top < pt.y) {
                    top = pt.y;
                }
                if (bottom > pt.y + this.getHeight()) {
                    bottom = pt.y + this.getHeight();
                }
            }

            res[0] = left;
            res[1] = top;
            res[2] = right;
            res[3] = bottom;
        } else {
            WmiErrorLog.log(new Exception("unable to find document view"));
        }
        return res;
    }

    /**
	 * Gets the horizontal position of the caret, for a given string index
	 * 
	 * @param index
	 *            The character content index. That is, the character number
	 * @param before
	 *            A boolean, specifying whether to get the caret position before
	 *            or after the specified character, if true then the offset of
	 *            the caret will be before the character
	 * 
	 * @return An integer representing the horizontal caret position
	 */
    protected int getCaretPosition(int index, boolean before) {
        return layout != null ? layout.getCaretPosition(index, before) : 0;
    }

    /**
     * Unlike caret bounds, the result is x, y, width and height, taken from the caret bounds at
     * offset and at offset + 1.
     */
    public int[] getCharacterBounds(int offset) throws WmiNoReadAccessException {
        WmiScrollableContainerView container = 
            WmiViewUtil.findEnclosingContainer(this);
        int[] bounds = new int[4];
        int[] b1 = getCaretBounds(container, offset);
        int[] b2 = getCaretBounds(container, offset + 1);

        bounds[0] = b1[0];
        bounds[1] = b1[1];
        bounds[2] = b2[2] - b1[0];
        bounds[3] = b2[3] - b1[1];

        return bounds;
    }

    public WmiFontAttributeSet getFontAttributes() {
        return attributes;
    }
    
    public void updateView() {
        WmiMathDocumentView docView = getDocumentView();
        WmiModel targetModel = getModel();
        WmiModelObserver observer = (targetModel != null) ? targetModel.getObserver() : null;

        // First rebuild the views for fragments, as there are likely fragments
        // sitting on top of the view
        while (observer != null) {
            WmiModelObserver next = observer.getNextObserver();
            if (observer != this && observer instanceof WmiTextFragmentView) {
                WmiView view = ((WmiView) observer);
                if (view.getDocumentView() == docView) {
                    view.invalidate(LAYOUT_VALIDITY);
                    view.release();
                }
            }
            observer = next;
        }

        // otherwise update the view normally.
        invalidate(LAYOUT_VALIDITY);
    }

    /**
     * Draws the background, the text and any selection highlight.
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        Font oldFont = g.getFont();
        Color oldColor = g.getColor();
        int xCoord = 0, yCoord = 0;

        if (layout != null && attributes != null) {
            int xOffset = path.getHorizontalOffset();
            int yOffset = path.getVerticalOffset();
            WmiSelection selection = path.getSelection();
            WmiHighlightPainter highlighter = (selection != null) ? selection.getSelectionHighlighter() : null;
            Rectangle selectionBounds[] = (Rectangle[]) null;

            // need to obtain the true bounds of the rectangle.  The calls above use the virtual
            // postition values rather than the absolute position values, since the view has to
            // customize these offsets for each line driver.  We need the absolute value in order
            // to paint highlighter and selection boxes properrly
            if (highlighter != null) {
                // The selection box is widened by the kerning overhang on both sides and shifted
                // down by baselineAdjust, so it covers what is actually painted.
                int shift =  (layout != null) ? (int) layout.computePreKernAdjustment() : 0;
                int widthAdjust = (layout != null) ?  layout.computePostKernAdjustment() + shift: 0;
                selectionBounds = highlighter.intersect(this.x + xOffset - shift + path.getHorizontalShift(),
                                                        this.y + yOffset + baselineAdjust + path.getVerticalShift(),
                                                        this.width + widthAdjust, this.height);
            }

            xCoord = x + xOffset;
            yCoord = y + yOffset;

            // extract the background and draw it.
            boolean isOpaque = attributes.isOpaque();
            if (isOpaque) {
                Color background = new Color(attributes.getBackground());
                g.setColor(background);
                g.fillRect(xOffset + this.x, yOffset + this.y + baselineAdjust, this.width, this.height);

                // now draw a highlighted background, if we have a highlighter specified
                if (selectionBounds != null) {
                    g.setColor(getDocumentView().getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX));
                    for (int i = 0; i < selectionBounds.length; i++) {
                        g.fillRect(selectionBounds[i].x - path.getHorizontalShift(), 
                                   selectionBounds[i].y - path.getVerticalShift(), 
                                   selectionBounds[i].width, selectionBounds[i].height);
                    }
                }
            }

            Color foreground = new Color(attributes.getForeground());

            g.setColor(foreground);
            drawText(g, path, xCoord + getLeftPadding(), yCoord);

            // if we have a highlighted foreground, then draw it again. The draw routine here
            // is just a clipped version of the routine above.
            WmiMathDocumentView docView = getDocumentView();
            // Selected text is drawn a second time in the highlight foreground colour, clipped to
            // each selection rectangle. The clip is restored after every rectangle, so the
            // rectangles do not intersect each other.
            if (selectionBounds != null && docView != null) {
                g.setColor(docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX));
                for (int i = 0; i < selectionBounds.length; i++) {
                    Rectangle saveClip = g.getClipBounds();
                    g.clipRect(selectionBounds[i].x - path.getHorizontalShift(),
                               selectionBounds[i].y - path.getVerticalShift(),
                               selectionBounds[i].width, selectionBounds[i].height);
                    drawText(g, path, xCoord + getLeftPadding(), yCoord);
                    g.setClip(saveClip);
                }
            }
        }

        // Font and colour are restored even when nothing was drawn.
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    private void drawText(Graphics g, WmiRenderPath renderPath, int xPos, int yPos) {
        if (layout != null) {
            if (renderPath.drawStringsWithGlyphVectors()) {
                layout.draw(g, xPos, yPos + baseline + baselineAdjust);
            } else {
                layout.drawAsString(g, xPos, yPos + baseline + baselineAdjust);
            }
        }

        // draw the underline.
        boolean drawUnderline = attributes.isUnderlined() || attributes.isComposed();
        drawUnderline |= attributes.isConverted();

        if (drawUnderline) {
            Graphics2D g2 = (Graphics2D) g;

            Stroke saveStroke = g2.getStroke();
            Color saveColor = g2.getColor();

            // A composed run, or a converted run that is not selected, gets the dashed stroke; a
            // selected converted run gets the thick solid stroke. A plain underline keeps the
            // caller's stroke and colour.
            if (attributes.isComposed() || (attributes.isConverted() && !attributes.isInputMethodSelected())) {
                g2.setStroke(COMPOSED_STROKE);
                g.setColor(Color.DARK_GRAY);
            }
            else if (attributes.isConverted() && attributes.isInputMethodSelected()) {
            	g2.setStroke(CONVERTED_STROKE);
            	g.setColor(Color.BLACK);
            }

            if (attributes.isUnderlined()) {
                g.drawLine(xPos + getUnderlineHorizontalOffset(),
                           yPos + this.baseline + getUnderlineVerticalOffset(),
                           xPos + getUnderlineHorizontalOffset() + this.width + getUnderlineHorizontalEndOffset(),
                           yPos + this.baseline + getUnderlineVerticalOffset());
            }
            else {
            	// Since these underlines are input method hints, then don't extend them
            	// all the way to the end of the line.  The gap is ment to indicate where
            	// the one ends and begins.  On top of this it works better for charcters
            	// that are wider than the line underline (ie character wider than view).
                g.drawLine(xPos + getUnderlineHorizontalOffset() + 2,
                        yPos + this.baseline + getUnderlineVerticalOffset(),
                        xPos + getUnderlineHorizontalOffset() + this.width + getUnderlineHorizontalEndOffset() - 2,
                        yPos + this.baseline + getUnderlineVerticalOffset());
            }
            
            // restore the graphics state
            g2.setStroke(saveStroke);
            g2.setColor(saveColor);
        }
    }

    // Methods to allowed derived classes to conditionally override the beginning and ending offsets of the underline;
    // this will handle items such as sqrt, that are not the same size as the text view (unwrapped sqrt symbols, for
    // example, are slightly larger than the input placeholder, fix the underline so that it ends at the same location
    // as the token)
    public int getUnderlineHorizontalOffset() { return 0;           }
    public int getUnderlineHorizontalEndOffset() { return 0;        }
    public int getUnderlineVerticalOffset()
    {
        // Scales the 1 pixel offset with zoom: zoom 133 gives 1, 266 gives 2, and 60 rounds to 0.
        return Math.round(UNDERLINE_OFFSET * getZoomFactor() / 133.0f);
    }

    /**
     * Gets the font
     * 
     * @return The font
     */
    public Font getFont() {
        return layout != null ? layout.getFont() : null;
    }

    /**
     * An access method used sparingly to alter the width of text views outside
     * of this class.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Counts the characters in the layout, which is 0 before layout or for empty text.
     */
    public int getTraversableCount() {
        int len = 0;
        if (layout != null) {
            len += layout.getTextLength();
        }
        return len;
    }

    /**
     * Compute the baseline with all adjustments incorporated into it.  This
     * can be used when baseline alignments are required across a range
     * of different text views.  The most obvious case is when super and/or
     * superscripts are present in a set of mixed text views.
     * 
     * @return The correct baseline for the input character string, with all
     * adjustment applied.
     */
    public int getAdjustedBaseline() {
        // The baseline the text is actually drawn on, which is what mixed text views should align
        // on.
        return baseline + baselineAdjust;
    }

    /**
     * Inserts a character into this text view, using information about the current
     * active attributes
     * 
     * @param ch The character to insert
     * @param offset The offset at which to insert the character
     */
    public void insertChar(char ch, int offset) {
        insertString(Character.toString(ch), offset);
    }

    /**
     * Inserts a string into this view's model, using information about the current active
     * font attributes
     * 
     * @param text The text to insert
     * @param offset The offset at which to insert the text
     */
    public void insertString(String text, int offset) {
        // If the caret is in this view, its position is saved in model terms so it can be restored
        // after the edit. getStartOffset converts the view offset for fragment views.
        WmiTextModel model = (WmiTextModel) getModel();
        WmiMathDocumentModel doc = model.getDocument();

        WmiModelLock.writeLock(model, true);
        try {
            // Change the position of the caret to be ahead of the new text
            WmiMathDocumentView docView = getDocumentView();

            // save where the caret has been placed, as we want to make sure that
            // this placement is preserved when we insert the text into the document.
            WmiPositionMarker marker = docView.getPositionMarker();
            WmiTextModel saveCaretModel = null;
            int saveCaretOffset = 0;
            if (marker != null && marker.getView() == this) {
                saveCaretModel = (WmiTextModel) getModel();
                saveCaretOffset = marker.getOffset();
                if (saveCaretOffset < 0)
                    saveCaretOffset = 0;

                // The position of a caret in a text view is relative to the string content of that
                // view. The WmiTextModel for the view may be a string fragment though, which means
                // that it may report a string offset from some other text view base. In order to
                // accurately place the caret when placing input into this fragmented model, we just
                // need to add the text model base offset to the string offset here.
                saveCaretOffset += getStartOffset();
            }

            WmiFontAttributeSet activeAttr = doc.getActiveEditAttributes();
            WmiAttributeSet set = model.getAttributesForRead();
            WmiFontAttributeSet modelFontAttr = (set instanceof WmiFontAttributeSet) ? (WmiFontAttributeSet)set : null;
            boolean compatible = false;

            compatible = activeAttr.isCompatibleEditAttributeSet(modelFontAttr);
            
            // When the active edit attributes differ from the model's, the text goes into a
            // separate text model. An empty model simply takes the new attributes.
            if (!compatible) {
                // Create a new Text model to use to insert the data
                activeAttr = (WmiFontAttributeSet) activeAttr.copyAttributes();

                // If the model is empty simply change its attributes
                if (model.getLength() == 0) {
                	model.addAttributes(activeAttr);
                } else {
                	// Split the current text model to isolate the text to
                	// insert it between the two text models
                	if (offset > 0 && offset < model.getLength()) {
                		model.splitModel(offset);
                	}
                	
                	// Create a new text model to be inserted
                	WmiCompositeModel parent = model.getParent();
                	int position = offset == 0? parent.indexOf(model): parent.indexOf(model) + 1;		
                	model = new WmiTextModel(doc, "", activeAttr);
                	parent.addChild(model, position);
                	model.setParent(parent);
                	
                	// A caret saved in this view moves to the start of the new model, since the
                	// text is now inserted there.
                	if (saveCaretModel != null) {
                		saveCaretModel = model;
                		saveCaretOffset = 0;
                	}
                	offset = 0;
                }
            }

            // Make sure the offset isn't inconsistent.
            if (offset > model.getLength()) {
                offset = model.getLength();
            }

            if (offset < 0)
                offset = 0;

            model.insertText(text, offset);

            // if we have a saved insertion point, update the model to reflect it.  This has the effect of 
            // preserving the insertion marker location.
            if (saveCaretModel != null) {
                // The caret ends up just after the inserted text.
                docView.setPendingPosition(new WmiModelPosition(saveCaretModel, saveCaretOffset + text.length()));
            }
            // undoInsertText stays null if the resource lookup failed in the static initializer.
            doc.update(undoInsertText);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(model);
        }
    }
    
    /**
     * After deleting, the caret is placed at the start of the removed range.
     */
    public void delete(int offset, int length) {
        WmiTextModel model = null;
        try {
            model = (WmiTextModel) getModel();
            WmiModelLock.writeLock(model, true);
            
            WmiMathDocumentModel doc = model.getDocument();
            WmiMathDocumentView docView = getDocumentView();
            
            model.deleteText(offset, length);
            docView.setPendingPosition(new WmiModelPosition(model, offset));
            doc.update(undoDeleteText);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            // release the lock on the same model we locked initially
            WmiModelLock.writeUnlock(model);
        }
    }

    /*
     * 
     * Default implementations that subclasses may override
     * 
     */

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() throws WmiNoReadAccessException {
        return getLength();
    }

    public int getLeftPadding() {
        return 0;
    }

    public int getRightPadding() {
        return 0;
    }

    public boolean enableKernAdjust() {
        return true;
    }

    public void addTraversableLinks() {
    }

    public WmiViewPath createViewPath(int offset) {
        WmiViewPath path = new WmiViewPath(this);
        path.push(offset);
        return path;
    }

    /**
     * Scratch buffer for setPositionMarker; guarded by synchronizing on itself.
     */
    private static int[] caretBounds = new int[4];

    protected AccessibleContext createAccessibleContext() {
        return new WmiAccessibleContext();
    }

    /**
     * A helper function to get the width of empty text is assigned. This function defines
     * what empty text means.  The default implementation simply return a 0 width.
     *
     * @return the width of an empty text view.
     */
    protected int getEmptyTextWidth() throws WmiNoReadAccessException {
        return 0;
    }

    /**
     * Extract the next explicit breakpoint, if there is one within the text
     * @param paragraph The paragraph view that we wish to extract the
     *        linebreak from, that is we actually wish to create the line break
     *        for.
     * @return 2 if an explict breakpoint exists and it was created, otherwise 0
     */
    public int doExplicitLinebreak(WmiParagraphView paragraph) throws WmiNoReadAccessException {
        boolean found = false;
        String text = getText();
        if (text != null) {
            int bp1 = text.indexOf('\n');
            int bp2 = text.indexOf('\r');

            int breakpoint = -1;
            // How many characters should we consume when breaking line?
            int consume = 1;

            if (bp1 >= 0 && bp2 >= 0) {
                // use the lesser of the 2
                breakpoint = (bp1 < bp2) ? bp1 : bp2;

                // If the break is a MS break, a two character break
                // consume more and ensure a crlf is not separated.
                if (Math.abs(bp2 - bp1) == 1) {
                    consume += 1;
                }
            } else if (bp1 >= 0 || bp2 >= 0) {
                breakpoint = (bp1 >= 0) ? bp1 : bp2;
            }

            if (breakpoint >= 0) {
                paragraph.split(this, breakpoint, consume);
                found = true;
            }
        }
        // 2 signals that a split was made and 0 that none was.
        return found ? LINEBREAK_SUCCESS_INCREMENT : LINEBREAK_FAIL;
    }

    /**
     * Extract the largest chunk of text that will fit within breakWidth
     * The paragraph view is invalid after the split
     * @param paragraph The paragraph view that we wish to extract the
     *        linebreak from, that is we actually wish to create the line break
     *        for.
     * @param horizontalOffset The horizontal offset of this view within the line
     * @param breakWidth the maximum width to break the text within
     * @return 2 if a breakpoint was created, otherwise 0
     */
    public int doForcedLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth)
            throws WmiNoReadAccessException {
        boolean found = false;

        // force a break in the middle of the text, at the last offset
        // that fits within the break width
        int limit = breakWidth - horizontalOffset;
        Point pt = new Point(limit, 0);
        int textOffset = getOffset(pt);

        // An offset of 0 would put nothing on the current line, so no split is made.
        if (textOffset > 0) {
            found = true;
            paragraph.split(this, textOffset, 0);
        }

        return found ? LINEBREAK_SUCCESS_INCREMENT : LINEBREAK_FAIL;
    }

    /**
     * Extract the next logical breakpoint, if there is one within the text
     * @param paragraph The paragraph view that we wish to extract the
     *        linebreak from, that is we actually wish to create the line break
     *        for.
     * @param horizontalOffset The horizontal offset of this view within the line
     * @param breakWidth the maximum width to break the text within
     * @param thresholdCost a threashold breakpoint, below which, no splits will be created
     * @return 2 if a suitable breakpoint exists and it was created, otherwise 0
     */
    public int doImplicitLinebreak(
        WmiParagraphView paragraph,
        int horizontalOffset,
        int breakWidth,
        int thresholdCost)
        throws WmiNoReadAccessException {
        boolean found = false;
        // Break at a logical intervals places
        WmiParagraphView.WmiBreakInfo info = new WmiParagraphView.WmiBreakInfo(false);
        // The available width is made relative to this view, and only logical breaks are
        // considered because forceBreak is false.
        info.breakWidth = breakWidth - horizontalOffset;
        this.extractNextBreakpoint(info, false);

        // A break at 0 would leave the current line empty, so only positive break points split.
        if (info.breakPoint > 0) {
            int consume = 0;
            // Characters between the break and the next start, such as whitespace, are dropped at
            // the split.
            if (info.nextStart > info.breakPoint) {
                // consume the characters between the breakpoint and the next start
                consume = info.nextStart - info.breakPoint;
            }

            paragraph.split(this, info.breakPoint, consume);
            found = true;
        }

        return found ? LINEBREAK_SUCCESS_INCREMENT : LINEBREAK_FAIL;
    }
}
