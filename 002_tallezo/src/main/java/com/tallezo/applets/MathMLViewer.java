/*
 * Shows one formula, read-only, in an applet whose content comes from page parameters. init builds
 * the display on the Swing event thread through createGUI, which creates the document view, takes
 * its model and fills it from VALUE according to INPUT_TYPE. Presentation markup is parsed as
 * given. Content markup has its semantics wrapper cut away and an optional MSTYLE_TAG added.
 * Base64-encoded DotM input is turned into a math model, exported as presentation markup and
 * parsed again. When VALUE is present, each path ends in parseMathML, which replaces the whole
 * model; the first paragraph is then formatted, the model updated, the view laid out and each line
 * shifted by VERTICAL_OFFSET, with model changes made while holding WmiModelLock's write lock.
 */
package com.tallezo.applets;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.Base64Encoder;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Creates a MathML Viewer Swing Component.
 */

public class MathMLViewer extends JApplet {

    /** The Model used in the view */
    private WmiMathDocumentModel doc;

    /** The main display component for the viewer */
    private WmiMathMLDocumentView view;
    
    /** The vertical offset of the math from the baseline */
    private int verticalOffset = 0;

    /**
     * Runs createGUI synchronously on the Swing event thread, so init returns only after the
     * content is built; any exception, including one thrown inside createGUI and wrapped by
     * invokeAndWait, is logged rather than rethrown.
     */
    public void init() {
        // Reset the caret timer
        WmiCaret.resetTimer();

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
            	public void run() {
            		createGUI();
            	}
            });
        } catch (Exception e) {
        	WmiErrorLog.log(e);
        }
    }

    /**
     * Only resets the caret timer, as init also does, each time the applet is started.
     */
    public void start() {
        // Reset the caret timer
        WmiCaret.resetTimer();
    }

    /**
     * Here Is where the actual initialization is performed.
     */
    private void createGUI() {

        // The view creates its own model; the view is registered as the active document view and
        // the model is marked read-only before any content is loaded.
        view = new WmiMathMLDocumentView();
        WmiMathDocumentView.setActiveDocumentView(view);
        doc = (WmiMathDocumentModel) view.getModel();
        doc.setReadOnly(true);
        this.getContentPane().add(view);
        try {
            // The parameter is parsed as an int, so "4" gives an offset of 4 applied to every line
            // at the end of createGUI, while "4.5" or "abc" throw NumberFormatException and leave
            // the default 0.
            if (getParameter("VERTICAL_OFFSET") != null) {
                this.verticalOffset = Integer.parseInt(getParameter("VERTICAL_OFFSET"));
            }
        } catch (NumberFormatException e) {
            // If this gets thrown, we just use the default
        }

        String inputString = "";
        // INPUT_TYPE is matched against three exact strings; a value matching none of them loads
        // nothing, yet the formatting, update and offset steps below still run on the model the
        // view created.
        String inputType = getParameter("INPUT_TYPE").toString();

        // Handle MathML Presentation Input
        if (inputType.equals("MathML Presentation")) {
            inputString = getParameter("VALUE");
            // A missing VALUE returns at once, so none of the later formatting, update or offset
            // steps run.
            if (inputString == null) {
                return;
            }
            // Presentation input is parsed unchanged; MSTYLE_TAG is not applied on this path.
            this.parseMathML(inputString);
        }

        // Handle MathML Content Input
        else if (inputType.equals("MathML Content")) {
            inputString = getParameter("VALUE");
            if (inputString == null) {
                return;
            }

            // For Content input holding semantics, the markup between "<semantics>" and the first
            // "<annotation" takes the place of the semantics element, and what stands around it is
            // kept. For example, "<math><apply><plus/><semantics><ci>x</ci><annotation ...>x
            // </annotation></semantics><cn>1</cn></apply></math>" becomes "<math><apply><plus/>
            // <ci>x</ci><cn>1</cn></apply></math>". Input without "<semantics>" is passed on unchanged.
            if (inputString.indexOf("<semantics>") > -1) {
                int startIndex = inputString.indexOf("<semantics>") + "<semantics>".length();
                int endIndex = inputString.indexOf("<annotation");
                if (startIndex == -1 || endIndex == -1) {
                    // When no "<annotation" is present, the whole input is replaced by an empty
                    // math element.
                    inputString = "<math xmlns='http://www.w3.org/1998/Math/MathML'></math>";
                } else {
                    // The text before the first "<semantics>", the inner markup, and the text
                    // after the first "</semantics>" are joined, so only the first semantics
                    // element is unwrapped and its annotation is dropped.
                    inputString = inputString.substring(0, startIndex - "<semantics>".length()) + inputString.substring(startIndex,
                            endIndex) + inputString.substring(inputString.indexOf("</semantics>") + "</semantics>".length());
                }
            }

            // MSTYLE_TAG, if given, is wrapped around the math body by addStyleTag; a null tag
            // leaves the input as it is.
            String tagString = getParameter("MSTYLE_TAG");
            inputString = this.addStyleTag(tagString, inputString);
            this.parseMathML(inputString);
        }

        // Handle Maple DotM Input
        else if (inputType.equals("Maple DotM")) {
            // The DotM conversion builds intermediate models on doc, so the write lock is held for
            // the whole path; the finally block releases it even on the early return for a missing
            // VALUE.
            if (WmiModelLock.writeLock(doc, true)) {
                try {
                    String dotm = getParameter("VALUE");
                    if (dotm == null) {
                        return;
                    }

                    // VALUE is Base64 text; the decoded string is turned back into bytes with the
                    // platform default charset and parsed into a normalized Dag.
                    dotm = Base64Encoder.decode(dotm);
                    Dag sampleDAG = DagBuilder.normalize(DagBuilder.createDag(dotm.getBytes()));
                    // The Dag becomes a math model in a default font context and is placed in a
                    // wrapper, which the presentation formatter writes out as MathML text.
                    WmiMathModel inline = WmiMathFactory.createMathModel(doc, sampleDAG, new WmiMathContext(
                            new WmiFontAttributeSet()));
                    WmiMathWrapperModel wrapper = new WmiMathWrapperModel(doc);
                    wrapper.appendChild(inline);
                    WmiMathMLPresentationFormatter presentationFormatter = new WmiMathMLPresentationFormatter(
                            this.view);
                    StringWriter writer = new StringWriter();
                    presentationFormatter.format(writer, wrapper);
                    String tagString = getParameter("MSTYLE_TAG");
                    inputString = this.addStyleTag(tagString, writer.toString());
                    // The style tag is added before trimming so it lands inside the math element;
                    // the substring then keeps only "<math" through the end of the first
                    // "</math>", so "xx<math><mi>a</mi></math>yy" becomes
                    // "<math><mi>a</mi></math>".
                    int startIndex = inputString.indexOf("<math");
                    int endIndex = inputString.indexOf("</math>") + "</math>".length();
                    inputString = inputString.substring(startIndex, endIndex);
                    // The exported markup goes through the same parse as the MathML inputs.
                    this.parseMathML(inputString);
                } catch (IOException ioe) {
                	WmiErrorLog.log(ioe);
                } catch (WmiNoReadAccessException nrae) {
                	WmiErrorLog.log(nrae);
                } catch (WmiNoWriteAccessException nwae) {
                	WmiErrorLog.log(nwae);
                } catch (WmiFormatException fe) {
                	WmiErrorLog.log(fe);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }

        // Formatting needs the write lock; the model update then runs under a nested update lock
        // taken while the write lock is still held, and the finally blocks release them in reverse
        // order. Errors are logged and the view steps below still run.
        if (WmiModelLock.writeLock(doc, true)) {
            try {
                formatParagraph();
                if (WmiModelLock.updateLock(doc, true)) {
                    try {
                        doc.update(null);
                    } finally {
                        WmiModelLock.updateUnlock(doc);
                    }
                }
            } catch (WmiNoReadAccessException nrae) {
            	WmiErrorLog.log(nrae);
            } catch (WmiNoWriteAccessException nwae) {
            	WmiErrorLog.log(nwae);
            } catch (WmiNoUpdateAccessException nuae) {
            	WmiErrorLog.log(nuae);
            } catch (WmiModelIndexOutOfBoundsException miobe) {
            	WmiErrorLog.log(miobe);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
        }

        // Laying out the view and setting line offsets only need the read lock on the model.
        if (WmiModelLock.readLock(doc, true)) {
            try {
                // updateView runs first so the paragraph and line views walked below reflect the
                // model just updated.
                this.view.updateView();
                // This expects view child 0 to be a paragraph view whose children (one a line of
                // the math as broken) are inline views; each line is moved.
                WmiParagraphView paragraphView = (WmiParagraphView) this.view.getChild(0);
                for (int i = 0; i < paragraphView.getChildCount(); i++) {
                    WmiInlineView inlineView = (WmiInlineView) paragraphView.getChild(i);
                    WmiView child = inlineView.getChild(0);
                    // When the line's inline view wraps another inline view, the offset goes on the
                    // inner one. Otherwise it goes on the outer one.
                    if (child != null && child instanceof WmiInlineView) {
                        WmiInlineView actualInline = (WmiInlineView) child;
                        actualInline.setVerticalOffset(this.verticalOffset);
                    } else {
                        inlineView.setVerticalOffset(this.verticalOffset);
                    }
                }
            } catch (WmiNoReadAccessException nrae) {
            	WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(doc);
            }
        }
    }

    /**
     * Center the contents of the first paragraph, let it break lines
     * at spaces and give it the "Maple Output" layout style.
     * 
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private void formatParagraph() throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException {
        // Assumes child 0 of the model is a paragraph, as left by the parse.
        WmiParagraphModel paragraph = (WmiParagraphModel) doc.getChild(0);

        // align the paragraph in the center of the display
        WmiLayoutAttributeSet layoutSet = (WmiLayoutAttributeSet) paragraph.getAttributes();
        layoutSet.addAttribute("alignment", "centred");
        layoutSet.addAttribute("linebreak", "space");

        layoutSet.addAttribute("layout_style_name",
                "Maple Output");
        paragraph.addAttributes(layoutSet);
    }
    
    
    /**
     * Wraps the body of the first math element in the given tag: the tag goes right after the
     * first ">" following "<math", and "</mstyle>" right before the first "</math>". For example,
     * "<mstyle mathcolor='red'>" turns "<math><mi>x</mi></math>" into "<math><mstyle
     * mathcolor='red'><mi>x</mi></mstyle></math>". The closing tag is fixed, so the parameter must
     * open an mstyle element.
     */
    private String addStyleTag(String tag, String mathML) {
    	if (tag == null) {
    		return mathML;
    	}
    	
    	StringBuffer mathMLBuffer = new StringBuffer(mathML);
    	int insert = mathMLBuffer.indexOf("<math");
    	insert = mathMLBuffer.indexOf(">", insert);
    	mathMLBuffer.insert(insert + 1, tag);
    	// Searched again after the first insert, because inserting the tag shifts every later
    	// position.
    	insert = mathMLBuffer.indexOf("</math>");
    	mathMLBuffer.insert(insert, "</mstyle>");
    	
    	return mathMLBuffer.toString();
    }
    
    /**
     * Replaces the entire model: all children are removed, then the formatted text is parsed into
     * doc at index 0. Failures are logged and not rethrown, and if the write lock is not obtained
     * nothing changes.
     */
    private void parseMathML(String inputMathML) {
        if (WmiModelLock.writeLock(doc, true)) {
            try {
                this.doc.removeChildren(0, this.doc.getChildCount());
                WmiMathMLImportParser parser = new WmiMathMLImportParser();
                parser.parse(new StringReader(WmiMathMLImportParser.formatInput(inputMathML, null, 0)), this.doc, 0);
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } catch (WmiNoWriteAccessException nwae) {
                WmiErrorLog.log(nwae);
            } catch (WmiParseException pe) {
                WmiErrorLog.log(pe);
            } catch (WmiModelIndexOutOfBoundsException miob) {
                WmiErrorLog.log(miob);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
        }
    }

}
