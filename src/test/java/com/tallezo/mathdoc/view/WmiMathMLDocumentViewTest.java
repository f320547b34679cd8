/*
 * Tests WmiMathMLDocumentView by parsing MathML into its document model, laying it out and
 * checking the offsets and sizes of the resulting views, painting it off screen, building
 * selections and moving the caret. load clears the model and parses under the write lock, updates
 * the model under the update lock, then updates and lays out the view under the read lock; every
 * test reads geometry only after that sequence. Layout checks are inequalities between offsets,
 * widths and heights rather than fixed pixel values. The caret test shows the view in a real frame
 * and posts events through the system event queue, so it needs a display.
 */
package com.tallezo.mathdoc.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * A MathML document view lays out and paints math: the layout rules of fractions, roots,
 * scripts and tables, line breaking at the break width, selections and caret movement.
 */
class WmiMathMLDocumentViewTest
{
    private static WmiMathMLDocumentView load(String mathml, int breakWidth) throws Exception
    {
        // A new view each time, so no state from an earlier load carries over.
        return load(new WmiMathMLDocumentView(), mathml, breakWidth);
    }

    private static WmiMathMLDocumentView load(WmiMathMLDocumentView view, String mathml, int breakWidth) throws Exception
    {
        // Zero or less leaves the view's own break width unchanged.
        if (breakWidth > 0) {
            view.setBreakWidth(breakWidth);
        }
        WmiMathDocumentModel doc = (WmiMathDocumentModel) view.getModel();
        // The lock calls return whether the lock was taken; asserting it fails the test rather
        // than parsing into an unlocked model.
        assertTrue(WmiModelLock.writeLock(doc, true));
        try {
            // Removing all children first lets the same view be loaded again.
            doc.removeChildren(0, doc.getChildCount());
            // The text formatInput returns is what gets parsed, inserted into the document at
            // child index 0.
            new WmiMathMLImportParser().parse(new StringReader(WmiMathMLImportParser.formatInput(mathml, null, 0)), doc, 0);
            // The model update runs only when the update lock is taken; otherwise it is skipped
            // without an error.
            if (WmiModelLock.updateLock(doc, true)) {
                try {
                    doc.update(null);
                } finally {
                    WmiModelLock.updateUnlock(doc);
                }
            }
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        // The view is rebuilt and laid out after the write lock is released, under a read lock, so
        // layout sees the finished model.
        assertTrue(WmiModelLock.readLock(doc, true));
        try {
            view.updateView();
            view.layoutView();
        } finally {
            WmiModelLock.readUnlock(doc);
        }
        return view;
    }

    private static WmiPositionedView find(WmiView root, WmiModelTag tag)
    {
        // Returns the first descendant carrying the tag, cast to a positioned view so its offsets
        // and sizes can be read.
        return (WmiPositionedView) WmiViewUtil.findFirstDescendantOfTag(root, tag);
    }

    private static WmiPositionedView child(WmiView parent, int index)
    {
        return (WmiPositionedView) ((WmiCompositeView) parent).getChild(index);
    }

    private static int bottom(WmiPositionedView v)
    {
        // Vertical offsets are relative to the parent view, so this bottom edge is in the parent's
        // coordinates too.
        return v.getVerticalOffset() + v.getHeight();
    }

    @Test
    void nestedMathIsLaidOutAndPainted() throws Exception
    {
        WmiMathMLDocumentView view = load("<math><mrow>"
            + "<msqrt><mfrac><mi>a</mi><mi>b</mi></mfrac></msqrt>"
            + "<msubsup><mi>x</mi><mi>i</mi><mn>2</mn></msubsup>"
            + "<mtable><mtr><mtd><mn>1</mn></mtd><mtd><mfrac><mn>1</mn><mn>2</mn></mfrac></mtd></mtr>"
            + "<mtr><mtd><mn>3</mn></mtd><mtd><mn>4</mn></mtd></mtr></mtable>"
            + "<menclose notation='box'><mi>y</mi></menclose>"
            + "</mrow></math>", 0);

        // fraction: numerator over denominator, baseline between them
        WmiPositionedView frac = find(view, WmiModelTag.MATH_FRAC);
        WmiPositionedView num = child(frac, 0);
        WmiPositionedView den = child(frac, 1);
        // Child 0 is the numerator and child 1 the denominator; the numerator must end at or above
        // the denominator's top.
        assertTrue(bottom(num) <= den.getVerticalOffset());
        assertTrue(frac.getHeight() >= num.getHeight() + den.getHeight());
        assertTrue(frac.getBaseline() >= bottom(num) && frac.getBaseline() <= den.getVerticalOffset() + den.getBaseline());

        // the root encloses the fraction, sign on the left
        WmiPositionedView root = find(view, WmiModelTag.MATH_SQUARE_ROOT);
        WmiPositionedView radicand = child(root, 0);
        assertTrue(root.getHeight() > frac.getHeight());
        assertTrue(root.getWidth() > frac.getWidth());
        // A positive offset leaves room on the left for the radical sign.
        assertTrue(radicand.getHorizontalOffset() > 0);

        // scripts: superscript raised, subscript lowered, both smaller than the base
        WmiPositionedView subsup = find(view, WmiModelTag.MATH_SUB_SUP);
        WmiPositionedView base = child(subsup, 0);
        WmiPositionedView sub = child(subsup, 1);
        WmiPositionedView sup = child(subsup, 2);
        assertTrue(sup.getVerticalOffset() < base.getVerticalOffset());
        assertTrue(bottom(sub) > bottom(base));
        assertTrue(sup.getHeight() < base.getHeight() && sub.getHeight() < base.getHeight());
        // Both scripts start at or right of the base's width, so neither overlaps the base.
        assertTrue(sub.getHorizontalOffset() >= base.getWidth());

        // table: the row holding the fraction is as tall as it, rows stacked in order
        WmiPositionedView table = find(view, WmiModelTag.MATH_TABLE);
        WmiPositionedView row1 = child(table, 0);
        WmiPositionedView row2 = child(table, 1);
        assertTrue(row1.getHeight() >= frac.getHeight());
        // The second row holds only numbers, so it is shorter than the row with the fraction.
        assertTrue(row2.getHeight() < row1.getHeight());
        assertTrue(bottom(row1) <= row2.getVerticalOffset());
        assertTrue(table.getHeight() >= row1.getHeight() + row2.getHeight());

        // an enclosure leaves room for its box on every side
        WmiPositionedView enclose = find(view, WmiModelTag.MATH_ENCLOSE);
        WmiPositionedView enclosed = child(enclose, 0);
        assertTrue(enclosed.getHorizontalOffset() > 0 && enclosed.getVerticalOffset() > 0);
        assertTrue(enclose.getWidth() > enclosed.getHorizontalOffset() + enclosed.getWidth());
        assertTrue(enclose.getHeight() > bottom(enclosed));

        // sizes nest up to the document
        WmiPositionedView math = find(view, WmiModelTag.MATH);
        assertTrue(math.getHeight() >= table.getHeight() && math.getHeight() >= root.getHeight());
        // The row lays its children side by side, so the math is at least as wide as the three
        // widths added together.
        assertTrue(math.getWidth() >= root.getWidth() + subsup.getWidth() + table.getWidth());
        assertTrue(view.getHeight() >= math.getHeight());

        assertTrue(inked(view, false) > 100, "the math is painted");
    }

    /** The pixels not white after the view is drawn (or painted, as Swing paints it) on white. */
    private static int inked(WmiMathDocumentView view, boolean paint)
    {
        // The image is 10 pixels larger in each dimension so that drawing at the view's edge is
        // not clipped; TYPE_INT_RGB has no alpha.
        BufferedImage image = new BufferedImage(view.getWidth() + 10, view.getHeight() + 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        // paint goes through Swing's painting, which enableRepaint controls; draw is called
        // directly with a render path and a clip covering the whole image.
        if (paint) {
            view.paint(g);
        } else {
            view.draw(g, new WmiRenderPath(view), new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        }
        g.dispose();
        int inked = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    inked++;
                }
            }
        }
        return inked;
    }

    @Test
    void paintingCanBeSuspendedAndResumed() throws Exception
    {
        WmiMathMLDocumentView view = load("<math><mfrac><mi>a</mi><mi>b</mi></mfrac></math>", 0);
        // in its host's container, which gives the visible region
        JPanel host = new JPanel(null);
        host.add(view);
        host.setSize(view.getWidth() + 10, view.getHeight() + 10);
        view.enableRepaint(false);
        // Exactly zero: while repaint is disabled, paint leaves every pixel white.
        assertEquals(0, inked(view, true), "nothing painted while repaint is disabled");
        view.enableRepaint(true);
        assertTrue(inked(view, true) > 10, "painted again once enabled");
    }

    @Test
    void longExpressionBreaksAtTheBreakWidth() throws Exception
    {
        StringBuilder mathml = new StringBuilder("<math><mrow>");
        // Sixteen identifiers from a to p, each followed by a plus, then z: seventeen terms.
        for (char c = 'a'; c <= 'p'; c++) {
            mathml.append("<mi>").append(c).append("</mi><mo>+</mo>");
        }
        mathml.append("<mi>z</mi></mrow></math>");
        // At break width 2000 the row stays on one line; at 150 it must break.
        WmiMathMLDocumentView one = load(mathml.toString(), 2000);
        WmiMathMLDocumentView broken = load(mathml.toString(), 150);

        WmiCompositeView paragraph = (WmiCompositeView) find(broken, WmiModelTag.PARAGRAPH);
        assertTrue(paragraph.getChildCount() > 1, "broken into lines");
        for (int i = 0; i < paragraph.getChildCount(); i++) {
            // Each child of the paragraph is a line, and its first child holds the content
            // measured against 150.
            WmiPositionedView line = child(child(paragraph, i), 0);
            assertTrue(line.getWidth() > 0 && line.getWidth() <= 150, "line " + i + " fits the break width");
        }
        assertEquals(1, ((WmiCompositeView) find(one, WmiModelTag.PARAGRAPH)).getChildCount());
        assertTrue(broken.getHeight() > one.getHeight());
    }

    @Test
    void selectionContainsWholeAndPartlySelectedViews() throws Exception
    {
        WmiMathMLDocumentView view = load("<math><mrow><mi>x</mi><mfrac><mi>a</mi><mi>b</mi></mfrac><mi>y</mi></mrow></math>", 0);
        WmiMathDocumentModel doc = (WmiMathDocumentModel) view.getModel();
        WmiPositionedView frac = find(view, WmiModelTag.MATH_FRAC);
        WmiCompositeView row = frac.getParentView();
        WmiView x = row.getChild(row.indexOf(frac) - 1);
        WmiView y = row.getChild(row.indexOf(frac) + 1);
        WmiView a = child(frac, 0);
        WmiModel xModel = x.getModel();
        WmiModel aModel = a.getModel();
        assertTrue(WmiModelLock.readLock(doc, true));
        try {
            // from the start of x into the numerator
            WmiSelection selection = new WmiSelectionBuilder(view).createSelection(xModel, 0, aModel, 1);
            assertTrue(selection.isValid());
            // contains gives 2 for a wholly selected view, 1 for a partly selected one and 0 for
            // one outside the selection.
            assertEquals(2, selection.contains(x));
            assertEquals(1, selection.contains(frac));
            assertEquals(0, selection.contains(y));
            // Creating the selection also installs it as the view's current selection.
            assertEquals(selection, view.getSelection());

            // a collapsed interval selects nothing
            WmiSelection empty = new WmiSelectionBuilder(view).createSelection(xModel, 1, xModel, 1);
            assertTrue(!empty.isValid());
        } finally {
            WmiModelLock.readUnlock(doc);
        }
    }

    @Test
    void caretMovesIntoAndOutOfAFraction() throws Exception
    {
        // the viewer's keys only copy: the caret is moved in the editor's view
        WmiMathMLDocumentView view = load(new WmiMathMLEditorDocumentView(),
            "<math><mrow><mi>x</mi><mfrac><mi>a</mi><mi>b</mi></mfrac><mi>y</mi></mrow></math>", 0);
        WmiPositionedView frac = find(view, WmiModelTag.MATH_FRAC);
        WmiCompositeView row = frac.getParentView();
        WmiView x = row.getChild(row.indexOf(frac) - 1);
        WmiView y = row.getChild(row.indexOf(frac) + 1);
        WmiView a = child(frac, 0);
        List<WmiView> visited = new ArrayList<WmiView>();
        JFrame frame = new JFrame();
        try {
            // shown in a frame as its host shows it; a click at the start of x puts the caret there
            WmiMathDocumentView.setActiveDocumentView(view);
            // The frame is built on the event dispatch thread, and invokeAndWait blocks until it
            // is visible.
            EventQueue.invokeAndWait(() -> {
                frame.getContentPane().add(view);
                frame.setSize(300, 200);
                frame.setVisible(true);
            });
            // The click goes 1 pixel right of x's left edge at half its height, which puts the
            // caret at the start of x.
            Point at = WmiViewUtil.getAbsoluteOffset((WmiPositionedView) x);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                // Only the press carries the button-down mask; release and click carry none.
                post(new MouseEvent(view, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                    at.x + 1, at.y + ((WmiPositionedView) x).getHeight() / 2, 1, false, MouseEvent.BUTTON1));
            }
            // typed keys go to the focus owner: wait until the click has given the view the focus
            for (int i = 0; i < 100 && !view.isFocusOwner(); i++) {
                Thread.sleep(50);
            }
            assertTrue(view.isFocusOwner());
            assertEquals(x, view.getPositionMarker().getView());
            // Eight right-arrow presses, recording the caret's view after each; the assertions
            // need only that a comes before y.
            for (int i = 0; i < 8; i++) {
                for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
                    post(new KeyEvent(view, id, System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
                }
                visited.add(view.getPositionMarker().getView());
            }
        } finally {
            // The frame is disposed on the event dispatch thread even when an assertion fails.
            EventQueue.invokeAndWait(frame::dispose);
        }
        // The editor view uses a math caret, which is the caret the right-arrow moves.
        assertTrue(view.getCaret() instanceof com.tallezo.mathdoc.view.math.WmiMathCaret);
        int inNumerator = visited.indexOf(a);
        int afterFraction = visited.indexOf(y);
        assertTrue(inNumerator >= 0, "the caret enters the numerator: " + visited);
        assertTrue(afterFraction > inNumerator, "then leaves the fraction to y: " + visited);
    }

    private static void post(AWTEvent e) throws Exception
    {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        // The event queue is first in, first out, so when the empty task has run, the event posted
        // before it has been dispatched too.
        EventQueue.invokeAndWait(() -> { });
    }

    private static int superscriptHeight(String style) throws Exception
    {
        String msup = "<msup><mi>a</mi><mi>b</mi></msup>";
        // A null style gives a bare superscript; otherwise the superscript is wrapped in an mstyle
        // with the given attributes.
        WmiMathMLDocumentView view = load("<math>" + (style == null ? msup : "<mstyle " + style + ">" + msup + "</mstyle>") + "</math>", 0);
        // Child 1 of the superscript view is the script, whose height shows its font size.
        return child(find(view, WmiModelTag.MATH_SUPERSCRIPT), 1).getHeight();
    }

    @Test
    void scriptSizeFollowsTheEnclosingStyle() throws Exception
    {
        int plain = superscriptHeight(null);
        // a smaller multiplier, held up by the default minimum script size
        int clamped = superscriptHeight("scriptsizemultiplier='0.5'");
        // Lowering the minimum to 1pt lets the 0.5 multiplier shrink the script fully instead of
        // stopping at the default minimum.
        int halved = superscriptHeight("scriptsizemultiplier='0.5' scriptminsize='1pt'");
        assertTrue(plain > clamped && clamped > halved, plain + " > " + clamped + " > " + halved);
        // two more script levels shrink the script further
        assertTrue(superscriptHeight("scriptlevel='+2' scriptminsize='1pt'") < clamped);
    }
}
