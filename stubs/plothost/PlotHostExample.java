/*
 * Stand-in for the host program of the plots and the drawing canvas, the
 * program that shows documents, which this project does not hold. It does the host's part and no
 * more: a frame with a document view that takes the mouse and the keys, showing a document that
 * holds a 2-D plot read from the DotM (.m) file named on the command line and an empty drawing
 * canvas below it; PlotMenu in the frame's menu bar; the document view set as the active one,
 * with a context manager that has no contextual menus.
 *
 * usage: java plothost.PlotHostExample stubs/plothost/two-curves.m
 */
package plothost;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.components.WmiContextualMenu;
import com.tallezo.mathdoc.controller.plot.PlotMenu;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultRootModel;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.plot.Plot2DView;

import java.awt.Color;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

public class PlotHostExample {

    /** Shows the plot above an empty drawing canvas in a new frame; the shown plot's view. */
    public static Plot2DView show(Dag plotDag) throws Exception {
        WmiMathDocumentView docView = new WmiMathDocumentView() {
            {
                createListeners();
            }
        };
        // the host's context manager (no contextual menus of its own): the plot canvas probes only with one
        docView.setContextManager(new WmiContextManager() {
            protected WmiContextualMenu getMenuForModel(WmiModel model) {
                return null;
            }
        });
        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
        WmiModel plot = new PlotExportFactory() {
            protected WmiMathDocumentModel createDocumentModel() {
                return doc;
            }
        }.createView(plotDag, null, true, 400, 300).getModel();
        WmiModelLock.writeLock(doc, true);
        try {
            G2DDefaultRootModel canvas = new G2DDefaultRootModel(doc);
            canvas.addAttribute(G2DCanvasAttributeKeys.BOUNDS_WIDTH, Float.valueOf(400));
            canvas.addAttribute(G2DCanvasAttributeKeys.BOUNDS_HEIGHT, Float.valueOf(200));
            canvas.addAttribute(G2DCanvasAttributeKeys.CANVAS_BACKGROUND_COLOR, Color.WHITE);
            for (WmiModel child : new WmiModel[] {plot, canvas}) {
                WmiParagraphModel paragraph = new WmiParagraphModel(doc);
                paragraph.appendChild(child);
                doc.appendChild(paragraph);
            }
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        showInFrame(docView);
        return (Plot2DView) WmiViewUtil.modelToView(docView, plot, 0);
    }

    /** Shows the document view in a new frame with PlotMenu in its menu bar, as the active document view. */
    public static void showInFrame(WmiMathDocumentView docView) throws Exception {
        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame("Plot");
            frame.setJMenuBar(new JMenuBar());
            frame.getJMenuBar().add(new PlotMenu());
            frame.getContentPane().add(docView);
            WmiMathDocumentView.setActiveDocumentView(docView);
            frame.setBounds(0, 0, 500, 600);
            frame.setVisible(true);
        });
    }

    public static void main(String[] args) throws Exception {
        Dag plot = DagBuilder.createDag(new String(Files.readAllBytes(Paths.get(args[0])), "ISO-8859-1"));
        Plot2DView shown = show(plot);
        ((JFrame) SwingUtilities.getWindowAncestor(shown.getDocumentView())).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
