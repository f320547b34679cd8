package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Creates and manages pop-up lists that are meant to coexist
 * and interact with a WmiMathDocument view.  Listens for input from mouse and keyboard
 * and responds appropriately.
 */
public class WmiPopupList extends JPopupMenu {

    // The number of list items that get shown in lists before the scroll bar appears
    public static final int SHOW_LIMIT = 8;

    // empty width added to the list for padding
    public static final int PAD_WIDTH = 30;

    // the default width of the content
    public static final int DEFAULT_WIDTH = 350;

    // The list that this will pop up
    protected JList list;

    private JScrollPane scroller;

    // Used for finding the current position marker position
    protected WmiMathDocumentView docView;

    /**
     * Caret position and typed-prefix length are stored as given; this class only keeps them for
     * use outside the lines here.
     */
    protected int position;

    // The number of characters that were typed (looking at the current list)
    // to reach the current position of the pop-up list
    protected int prefixLength;

    /**
     * Last value selected in the list, kept current by WmiListSelectionHandler; it is null while
     * no row is selected.
     */
    protected Object selection;

    /**
     * The three build steps must run in this order: createScroller wraps the list, and
     * configurePopup adds the scroller to the popup.
     */
    public WmiPopupList(WmiMathDocumentView docView, Vector data, int position, int prefixLength) {
        this.docView = docView;
        this.position = position;
        this.prefixLength = prefixLength;

        Component parent = SwingUtilities.getRoot(docView);
        // Only a JFrame root becomes the invoker here; if the view is not yet inside a window,
        // getRoot returns null and no invoker is set.
        if (parent != null && parent instanceof JFrame) {
            this.setInvoker((JFrame) parent);
        }

        if (RuntimePlatform.isWindows())
        {
            // On Windows, a popup inside a JDialog is invoked from the dialog itself
            if (parent != null && parent instanceof JDialog) {
                this.setInvoker((JDialog) parent);
            }
        }

        this.createList(data);
        this.createScroller();
        this.configurePopup();
    }


    protected void createList(Vector data) {
        this.list = new JList(data);
        list.setBorder(null);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new WmiListSelectionHandler());
        list.addMouseMotionListener(new WmiListMouseMotionHandler());
        list.addMouseListener(new WmiListMouseHandler());
        // Without this, Swing would use Tab to move focus away, and WmiListKeyHandler would never
        // see the VK_TAB it treats as "accept".
        list.setFocusTraversalKeysEnabled(false);
        list.addKeyListener(new WmiListKeyHandler());

    }


    public void setVisible(boolean b) {
        // Only the visible-to-hidden transition is handled; with no Window above the invoker (or
        // no invoker), nothing is brought to front.
        if (b != this.isVisible() && b == false)
        {
            // we became invisible, need to re-invoke the actual root pane's
            // window to avoid it being lost behind
            Component c = this.getInvoker();
            while(c != null && !(c instanceof Window))
            {
                c = c.getParent();
            }
            if (c instanceof Window)
            {
                ((Window)c).toFront();
            }
        }
        super.setVisible(b);
    }


    protected void createScroller() {
        // Width is fixed by computeSize, so only vertical scrolling is allowed; the vertical bar
        // appears once there are more than SHOW_LIMIT rows.
        this.scroller = new JScrollPane(this.list, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Clicking the scroll bar must not take focus from the list, or key handling in
        // WmiListKeyHandler would stop.
        this.scroller.getVerticalScrollBar().setRequestFocusEnabled(false);
        this.scroller.setBorder(null);
    }


    protected void configurePopup() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (!RuntimePlatform.isMac()) {
            setBorderPainted(true);
            Border border = BorderFactory.createLineBorder(Color.BLACK);
            this.setBorder(border);
        }
        this.setOpaque(false);
        this.add(this.scroller);
        this.setDoubleBuffered(true);
    }


    protected void updateListBoxSelectionForEvent(MouseEvent anEvent, boolean shouldScroll) {
        Point location = anEvent.getPoint();

        if (this.list == null) {
            return;
        }

        // locationToIndex gives -1 when no cell is found; a point above the list maps to the first
        // row, anything else to the last.
        int index = this.list.locationToIndex(location);
        if (index == -1) {
            if (location.y < 0) {
                index = 0;
            }
            else {
                index = this.list.getModel().getSize() - 1;
            }
        }
        // Reselecting only on change avoids firing redundant selection events while the mouse
        // moves within one row.
        if (this.list.getSelectedIndex() != index) {
            this.list.setSelectedIndex(index);
            if (shouldScroll) {
                this.list.ensureIndexIsVisible(index);
            }
        }
    }


    /**
     * Displays the menu list and accompanying field.  This is where
     * the computed position gets applied to the dialog.
     */
    public void display() {
        // Sizes build outward: list, then scroller border, then popup border. For example, 8 rows
        // of 20 px give 380x160; a 1-pixel line border on non-Mac makes the popup 382x162.
        Dimension listSize = this.computeSize();
        int height = (int) listSize.getHeight();
        int width = (int) listSize.getWidth();

        Border border = this.scroller.getBorder();
        Insets insets = null;
        if (border != null)
        {
            insets = border.getBorderInsets(this.scroller);
            height += (insets.top + insets.bottom);
            width += (insets.left + insets.right);
        }
        // Min, preferred and max are pinned so the BoxLayout gives the scroller exactly this size.
        this.setSize(scroller, width, height);

        // now resize the popup
        border = this.getBorder();

        if (border != null)
        {
            insets = border.getBorderInsets(this);
            height += (insets.top + insets.bottom);
            width += (insets.left + insets.right);
        }

        this.setSize(this, width, height);

        Point listPosition = this.computePosition();
        Point limit = this.computePlacementLimit();
        int xOffset = (int)listPosition.getX();
        int yOffset = (int)listPosition.getY();
        // Past the right limit, the popup is shifted left by its whole width, so its right edge
        // sits at the caret x.
        if (width + xOffset > (int) limit.getX())
        {
            xOffset -= width;
        }
        // Past the bottom limit, the popup is moved above the caret. computePosition put its top
        // at the caret bottom, so the caret height is also subtracted.
        if (height + yOffset > (int) limit.getY())
        {
            yOffset -= (height + this.getLineHeight());
        }

        this.setLocation(xOffset, yOffset);
        this.setVisible(true);
        this.repaint();

        // Focus is requested before the first row is selected; the result decides below whether
        // the popup window must be raised.
        boolean focus = this.list.requestFocusInWindow();

        this.list.setSelectedIndex(0);

        // When focus failed and the list sits in a separate root pane from the document, the
        // popup's window is raised, except when the document lives in a JDialog.
        if (!focus && this.list.getRootPane() != this.docView.getRootPane())
        {
            Container parent = this.list.getParent();
            while (parent != null && !(parent instanceof Window))
            {
                parent = parent.getParent();
            }
            Container docParent = this.docView.getRootPane().getParent();
            while (docParent != null && !(docParent instanceof Window))
            {
                docParent = docParent.getParent();
            }
            if (parent instanceof Window && !(docParent instanceof JDialog))
            {
                ((Window)parent).toFront();
            }
        }
    }


    /**
     * Computes the total width and height of the 
     * list based on its renderer and model.
     * 
     * @return the width and height, packaged in a Dimension object
     */
    protected Dimension computeSize() {
        // The height is derived from the first rendered cell
        int width = 0;
        int height = 0;

        // get the model
        ListModel model = this.list.getModel();
        int count = model.getSize();

        // get the component renderer
        ListCellRenderer renderer = this.list.getCellRenderer();
        // Only the first cell is measured, so every row is assumed to be as tall as row 0; width
        // is always DEFAULT_WIDTH, whatever the content.
        if (count > 0) {
            Component c = renderer.getListCellRendererComponent(this.list, model.getElementAt(0), 0, false, false);
            Dimension d = c.getPreferredSize();
            width = DEFAULT_WIDTH;
            height = d.height;
        }

        // make sure scroll bar is shown if necessary 
        if (count > SHOW_LIMIT) {
            // Height is capped at SHOW_LIMIT rows; e.g. 12 items of 18 px give 8 * 18 = 144, and
            // the scroller shows the rest.
            height *= SHOW_LIMIT;
        } else {
            height *= count;
        }

        // An empty list yields 30x0: only the padding width.
        return new Dimension(width + PAD_WIDTH, height);
    }


    /**
     * Computes the screen position of the upper left corner of the list,
     * just below the caret.
     *
     * @return the screen position of the upper left
     *         corner of the list.
     */
    protected Point computePosition() {
        WmiPositionMarker marker = (this.docView != null) ? this.docView.getPositionMarker() : null;
        int x = 0;
        int y = 0;
        // Without a caret (or without a view) the result is (0, 0) in screen coordinates.
        if (marker != null && marker instanceof WmiCaret)
        {
            Rectangle caret = marker.getBounds();
            x = caret.x;
            // caret.y is not used; the view's absolute y plus the caret height puts the list top
            // at the caret's bottom edge.
            y = caret.height;

            // need to adjust y below the caret.
            y += WmiViewUtil.getAbsoluteOffset(marker.getView()).getY();

            // convert from document view coordinates to screen coordinates
            Point p = new Point(x, y);
            // The point is relative to docView, so the conversion must use docView as the source
            // component.
            SwingUtilities.convertPointToScreen(p, this.docView);

            x = p.x;
            y = p.y;
        }

        return new Point(x, y);
    }


    /**
     * Caret height, or 0 when there is no visible caret; any exception is logged and 0 is
     * returned.
     */
    protected int getLineHeight() {
        int height = 0;

        try {
            WmiPositionMarker marker = null;
            if (this.docView != null) {
                marker = this.docView.getPositionMarker();
            }
            if (marker != null && marker.isVisible()) {
                if (marker instanceof WmiCaret) {
                    Rectangle caret = marker.getBounds();
                    height = (int) caret.getHeight();
                }
            }
        }
        catch (Exception e) {
            WmiErrorLog.log(e);
        }

        return height;

    }


    /**
     * Computes a desired maximum size and location for the top left when
     * placing the pop-up window.  This allows us to adjust ourselves to avoid
     * escaping the math document's bounds.
     *
     * @return the limit of the placement of the x,y coord, accumulated over all parent offsets.
     */
    protected Point computePlacementLimit() {
        Rectangle bounds = this.docView.getBounds();
        int xOffset = (int) bounds.getWidth();
        int yOffset = (int) bounds.getHeight();

        // Adds the origin of the view and of every ancestor, the top-level window included. For
        // example, an 800x600 view at (10, 50) in a frame at (100, 100) gives (910, 750).
        Component c = this.docView;
        while(c != null)
        {
            bounds = c.getBounds();
            xOffset += (int) bounds.getMinX();
            yOffset += (int) bounds.getMinY();
            c = c.getParent();
        }

        return new Point(xOffset, yOffset);
    }
    

    /**
     * All three sizes are set equal so layout managers cannot stretch or shrink the component;
     * invalidate marks it for the next layout.
     */
    protected void setSize(JComponent component, int width, int height) {
        Dimension d = new Dimension(width, height);

        component.setMaximumSize(d);
        component.setMinimumSize(d);
        component.setPreferredSize(d);
        component.invalidate();
    }


    protected void selectionFinalized() {
        // Make the pop-up list disappear
        this.setVisible(false);
    }


    /**
     * Called for letters, digits, ':' and '-' that the key handler does not handle itself; here it
     * only hides the list.
     */
    protected void updateCharacter(char ch) {
        this.setVisible(false);
        String.valueOf(ch);
    }

    /**
     * Passes the event straight to the list so WmiListKeyHandler processes it as if the list had
     * focus.
     */
    public void dispatchKeyEvent_Mac102Hack(KeyEvent e) {
        this.list.dispatchEvent(e);
    }

    /**
     * The handler for listbox selection events.
     */
    protected class WmiListSelectionHandler implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            WmiPopupList.this.selection = WmiPopupList.this.list.getSelectedValue();
        }
    }


    protected class WmiListMouseHandler extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
        }


        /**
         * Releasing anywhere on the list accepts the row already selected by mouse motion.
         */
        public void mouseReleased(final MouseEvent anEvent) {
            WmiPopupList.this.selectionFinalized();
        }

    }


    protected class WmiListMouseMotionHandler extends MouseMotionAdapter {

        public void mouseMoved(MouseEvent anEvent) {
            Point location = anEvent.getPoint();
            Rectangle r = new Rectangle();
            WmiPopupList.this.list.computeVisibleRect(r);

            // Outside the visible rectangle the selection is left alone; passing false means
            // hovering never scrolls the list.
            if (r.contains(location)) {
                WmiPopupList.this.updateListBoxSelectionForEvent(anEvent, false);
            }
        }

    }

    /**
     * Wraps at both ends: with 5 items, 4 + 1 becomes 0 and 0 - 1 becomes 4; with no selection
     * (-1), down picks row 0. setSelectedValue also scrolls the row into view.
     */
    private void moveSelection(int offset){
    	int index = this.list.getSelectedIndex();
    	index += offset;
    	if(index > this.list.getModel().getSize() - 1){
        	index = 0;
        }
    	else if (index < 0){
    		index = this.list.getModel().getSize() - 1;
    	}
    	Object selection = this.list.getModel().getElementAt(index);
    	this.list.setSelectedValue(selection, true);
    }

    protected class WmiListKeyHandler extends KeyAdapter {

        public void keyPressed(KeyEvent keyEvent) {
            int modifiers = keyEvent.getModifiers();
            // Any key pressed with a modifier is consumed, so the list does not react to it.
            if (modifiers == 0) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER ||
                    keyEvent.getKeyCode() == KeyEvent.VK_SPACE ||
                    keyEvent.getKeyCode() == KeyEvent.VK_TAB)
		{
		    WmiPopupList.this.selectionFinalized();
		    keyEvent.consume();
		}
                else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE ||
                    keyEvent.getKeyCode() == KeyEvent.VK_LEFT ||
                    keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE)
				{
					// These keys close the list but are not consumed, so their normal handling
					// still runs.
					WmiPopupList.this.setVisible(false);

				}
				else if (RuntimePlatform.isMac() && keyEvent.getKeyCode() == KeyEvent.VK_DOWN){
					WmiPopupList.this.moveSelection(1);
					keyEvent.consume();
				}
				else if (RuntimePlatform.isMac() && keyEvent.getKeyCode() == KeyEvent.VK_UP){
					WmiPopupList.this.moveSelection(-1);
					keyEvent.consume();
				}
                else
                {
                    // See if we care about this character at all.
                    char ch = keyEvent.getKeyChar();
                    if (ch >= 'A' && ch <= 'Z'
                            || ch >= 'a' && ch <= 'z'
                            || ch >= '0' && ch <= '9'
                            || ch == ':'
                            || ch == '-')
                    {
                        WmiPopupList.this.updateCharacter(ch);
                    }
                }
            } else {
                keyEvent.consume();
            }
        }

    }
}
