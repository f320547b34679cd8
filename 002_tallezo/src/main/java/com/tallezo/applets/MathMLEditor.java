/*
 * Embeds a MathML equation editor in a Swing applet. init builds the GUI on the event thread: it
 * reads the applet parameters, creates the document view and its model, optionally adds a
 * context-menu palette and a toolbar, and loads the starting MathML into the model. A glass pane
 * carries a watermark hint and a reset confirmation panel. The hint is hidden once content exists
 * or the view is pressed, and the panel's OK button clears the content through setMathML. Page
 * code replaces the content with setMathML and reads it back with getPresentationMathML or
 * getSelectionPresentationMathML. The load and read paths take the model's write or read lock and
 * release it in a finally block.
 */
package com.tallezo.applets;

import com.tallezo.mathdoc.components.WmiMathMLContextMenuManager;
import com.tallezo.mathdoc.components.WmiMathMLEditorButtonMenu;
import com.tallezo.mathdoc.controller.edit.WmiMathMLTransfer;
import com.tallezo.mathdoc.controller.edit.WmiTransfer;
import com.tallezo.mathdoc.controller.insert.WmiEntityListCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.io.mathml.export.WmiMathMLPresentationFormatter;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiSelection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Applet whose option fields are filled once by parseParameters and then read by createGUI. doc
 * and view are created in createGUI and used by every later public call, so those calls need init
 * to have completed.
 */
public class MathMLEditor extends JApplet {

    /**
     * Registered with the view as an identifier character only when the application value starts
     * with MAPLE_TA_APPLICATION.
     */
    private static final char DOLLAR_SIGN_CHAR = '$';
  
    private static final String DEFAULT_APPLICATION = "default";

    private static final String MAPLE_TA_APPLICATION = "mapleta";
    /**
     * Exact application value that turns identifier italics off; because it also starts with
     * MAPLE_TA_APPLICATION, it gets the dollar-sign rule as well.
     */
    private static final String MAPLE_TA_APPLICATION_NO_ITALICS = "mapleta-noitalics";

    /**
     * Names of the applet parameters read in parseParameters; a missing or unparsable value falls
     * back to a default there.
     */
    private static final String WIDTH_PARAMETER = "mathmlWidth";
    private static final String HEIGHT_PARAMETER = "mathmlHeight";
    private static final String MATHML_PARAMETER = "mathml";
    private static final String BREAK_WIDTH_PARAMETER = "breakWidth";
    private static final String EDITABLE_PARAMETER = "editable";
    private static final String PALETTE_PARAMETER = "palette";
    private static final String PALETTE_CONTENT_PARAMETER = "paletteContent";
    private static final String TOOLBAR_PARAMETER = "toolbar";
    private static final String TOOLTIP_PARAMETER = "tooltip";
    private static final String APPLICATION_PARAMETER = "application";
    private static final String DISABLE_STRETCHY_OPS_PARAMETER = "disableStretchyOperators";


    private static final String EXTENDED_PALETTE = "extended";
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 400;
    private static final boolean DEFAULT_EXTENDED_PALETTE = false;
    /**
     * Content of an empty editor. Other code compares against it by exact string equality to
     * decide whether the watermark stays, so an empty document written with different spacing
     * counts as content.
     */
    private static final String EMPTY_MATHML = "<math><mrow><mi></mi></mrow></math>";
    private static final String DEFAULT_TOOLTIP = "";
    /**
     * Pixels taken off each dimension of the viewport in setViewportSize, so a 300 wide editor
     * gets a 295 wide viewport.
     */
    private static final int WIDTH_ALLOWANCE       = 5;
    private static final int HEIGHT_ALLOWANCE      = 5;
    /**
     * Subtracted from breakWidth before it reaches the view, so with the default width of 300 the
     * view breaks lines at 265.
     */
    private static final int SCROLLBAR_ALLOWANCE = 35;
    /**
     * Side of the square toolbar buttons; used for the palette buttons and for the reset button.
     */
    private static final int TOOLBAR_BUTTON_WIDTH = 40;

    private static final String RESOURCES = "com.tallezo.applets.resources.MathMLEditor"; 
    
    private WmiResourcePackage resources;

    private int mathmlWidth;
    private int mathmlHeight;
    private int breakWidth;
    private boolean editable;
    private boolean extendedPalette;
    private String mathml;
    private String paletteContent;
    private boolean useToolbar;
    private String tooltip;
    private String application;
    private boolean disableStretchyOperators;

    private WmiMathDocumentModel doc;
    private WmiMathMLEditorDocumentView view;
    private JPanel editor;
    /**
     * Viewport of the scroll pane around the view, kept so setViewportSize can fix its size after
     * the scroll pane exists.
     */
    JViewport viewport;
    
    /**
     * Resets the caret timer, then builds the GUI synchronously on the event dispatch thread, so
     * init returns only once the editor exists. Any failure, including an exception thrown inside
     * createGUI and wrapped by invokeAndWait, is logged, and init still returns normally.
     */
    public void init() {
    	WmiCaret.resetTimer();
 
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                	resources = WmiResourcePackage.getResourcePackage(RESOURCES);
                    createGUI();
                }
            });
        } catch (Exception x) {
        	WmiErrorLog.log(x);
        }
    }
    
    /**
     * Runs on every applet start. It makes the applet its own focus cycle root with traversal keys
     * disabled, so keys such as Tab arrive as key events instead of moving focus out of the
     * editor.
     */
    public void start() {
    	WmiCaret.resetTimer();
    	MathMLEditor.disableFocusTraversal(this);
    }
    
    /**
     * Disables the focus traversal in the container
     * 
     * @param con
     */
    public static void disableFocusTraversal(Container con) {
        con.setFocusTraversalKeysEnabled(false);
        con.setFocusCycleRoot(true);
    }

    /**
     * Must run on the event thread. Parameters are read first because the watermark check, the
     * sizes and the palette choice all depend on them. The glass pane is installed before the
     * watermark and warning panel because both go through getAppletGlassPane, which casts it to
     * MyGlassPane.
     */
    private void createGUI() {
        parseParameters();
        this.setGlassPane(new MyGlassPane(this));
        addWaterMarkLabel();
        addWarningPanel();
        getGlassPane().setVisible(true);
        addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
				// Lays the view out again whenever the applet is resized.
				view.layoutView();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});
        // Initialize the document view
        this.view = new WmiMathMLEditorDocumentView();
        WmiMathMLEditorDocumentView.setActiveDocumentView(this.view);
        // parseParameters caps breakWidth at mathmlWidth, so with the defaults the view breaks at
        // 300 - 35 = 265 pixels.
        this.view.setBreakWidth(this.breakWidth - SCROLLBAR_ALLOWANCE);
        this.view.setToolTipText(this.tooltip);

        // Get a handle on the document model
        this.doc = (WmiMathDocumentModel)this.view.getModel();
        // The document is read-only only when the editable parameter was "false" in some letter
        // case.
        this.doc.setReadOnly(!this.editable);
        
        // Configure the edit and display options that are dependent on the application mode that we're running
        this.setEditAndDisplayOptions(this.application);
        
        // Setup the context menu to use a user defined palette if we specified one
        WmiMathMLContextMenuManager contextMgr = null;
        // The palette and the extra mouse listener are set up only for editable editors;
        // contextMgr stays null otherwise, and the toolbar branch below relies on requiring
        // editable too.
        if (this.editable) {
            if (this.paletteContent == null) {
                // With no paletteContent parameter the built-in palette is used, extended only
                // when the palette parameter asked for it.
                contextMgr = new WmiMathMLContextMenuManager(
                		2, this.view,
                        this.extendedPalette);
            }
            else {
                // Otherwise the palette comes from the inline text or from the file contents that
                // parseParameters loaded.
                contextMgr = new WmiMathMLContextMenuManager(
                        2, this.view,
                        this.paletteContent);
            }
            this.view.setContextManager(contextMgr);
            this.view.addMouseListener(new EditorMouseListener());
        }
        // Prepare the document view...
        Dimension d = new Dimension(this.mathmlWidth, this.mathmlHeight);
        this.view.setSize(d);
        this.view.setPreferredSize(d);
        this.view.setMinimumSize(d);
        this.view.setMaximumSize(d);
        this.view.setBackground(Color.white);
        
        this.editor = new JPanel();
        this.editor.setLayout(new BorderLayout());
        
        // add the document to the scrollpane and add the scrollpane to the applet...
        JScrollPane aScrollPane = new JScrollPane(this.view,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A read-only display drops the scroll pane border so the math sits flush in the page.
        if (!this.editable) {
            aScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        viewport = aScrollPane.getViewport();
        editor.add(aScrollPane, BorderLayout.CENTER);
        // Needs viewport assigned just above, and sizes it against the applet's current size.
        setViewportSize();
        getContentPane().add(editor);

        // Loads the starting content after the view is in the component tree, through the locked
        // parse in parseMathML.
        this.parseMathML(this.mathml);

        if (this.useToolbar && this.editable) {
            // Get a handle on the default toolbar to present to the user
            WmiParagraphModel paragraph = new WmiParagraphModel(this.doc);
            WmiMathMLEditorButtonMenu toolbar = (WmiMathMLEditorButtonMenu)contextMgr.getMenuForModel(paragraph);
            // Adjust the button sizes for our toolbar buttons
            toolbar.buildForToolbar = true;
            toolbar.setButtonWidth(TOOLBAR_BUTTON_WIDTH);
            // Build the default toolbar for a paragraph, but updating the context manager to go into
            // state where it believes the cursor to be in a paragraph
            contextMgr.setContextForDocument(new WmiParagraphView(paragraph, this.view));
            contextMgr.buildMenu();
            // The menu is shown as a fixed toolbar instead, so popups are turned off.
            contextMgr.setPopupEnabled(false);
            
            
            // The glass pane lies over the content pane, so it receives the mouse events; the
            // listener is given the toolbar menu, both panes and the name MAIN.
            GlassPaneListener glassPaneListener = new GlassPaneListener(
          		  (WmiMathMLEditorButtonMenu)contextMgr.getActiveContextualMenu(), this.getAppletGlassPane(), this.getAppletContentPane(), "MAIN");
            this.getGlassPane().addMouseListener(glassPaneListener);
            this.getGlassPane().addMouseMotionListener(glassPaneListener);
            
            
            // Setup button for clearing the contents of the document view
            JPanel toolbarPanel = new JPanel();
            toolbarPanel.setBackground(Color.white);
            toolbarPanel.setLayout(new BorderLayout());
            toolbarPanel.add(((WmiMathMLEditorButtonMenu)contextMgr.getActiveContextualMenu()).buttonPanel, BorderLayout.BEFORE_LINE_BEGINS);
          
            // createImageIcon returns null when the image is missing from the class path, and the
            // button is then created with that null icon.
            ImageIcon icon = createImageIcon("/com/tallezo/applets/trash.png", "");
            JButton button = new JButton(icon);
            button.setPreferredSize(new Dimension(
            		TOOLBAR_BUTTON_WIDTH, TOOLBAR_BUTTON_WIDTH));
            button.setMinimumSize(new Dimension(
            		TOOLBAR_BUTTON_WIDTH, TOOLBAR_BUTTON_WIDTH));
            button.setMaximumSize(new Dimension(
            		TOOLBAR_BUTTON_WIDTH, TOOLBAR_BUTTON_WIDTH));            
            button.setToolTipText("Reset the equation space");
            // These delays go to the shared ToolTipManager, so they apply to every tooltip in the
            // JVM: 2 s before showing, 1.5 s shown, and 1 s to reshow.
            ToolTipManager.sharedInstance().setInitialDelay(2000);
            ToolTipManager.sharedInstance().setDismissDelay(1500);
            ToolTipManager.sharedInstance().setReshowDelay(1000);
            
            
            // The reset button only opens the confirmation panel; the content is cleared by that
            // panel's OK button, built in addWarningPanel.
            button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
                   try {						
                	 ((MyGlassPane)getGlassPane()).showWarning();
				} catch (Exception e2) { WmiErrorLog.log(e2); }
                        
				}
            	
            });
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            buttonPane.setOpaque(false);
            buttonPane.add(Box.createRigidArea(new Dimension(5, 0)));
            buttonPane.add(button);
            toolbarPanel.add(buttonPane, BorderLayout.AFTER_LINE_ENDS);
            this.editor.add(toolbarPanel, BorderLayout.PAGE_START);            
        }

       
        // Any press in the view hides the watermark, whether or not the editor is editable.
        view.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {}
			
			@Override
			public void mousePressed(MouseEvent e) {
				getAppletGlassPane().hideWaterMark();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {}
			
			@Override
			public void mouseEntered(MouseEvent e) {}
			
			@Override
			public void mouseClicked(MouseEvent e) {}
		});

        // Final layout once the content and any toolbar are in place.
        this.view.layoutView();
    }

    /**
     * Uses the smaller of the requested size and the applet's size, or the requested size while
     * the applet has none, minus the allowances. For example, mathmlWidth 300 in a 250 wide applet
     * gives 245, and gives 295 while the width is still 0.
     */
    private void setViewportSize() {
        int w;
        if (getWidth() > 0) {
            w = Math.min(mathmlWidth, getWidth());
        } else {
            w = mathmlWidth;
        }
        int h;
        if (getHeight() > 0) {
            h = Math.min(mathmlHeight, getHeight());
        } else {
            h = mathmlHeight;
        }
        Dimension d = new Dimension(w-WIDTH_ALLOWANCE, h-HEIGHT_ALLOWANCE);
        viewport.setSize(d);
        viewport.setPreferredSize(d);
        viewport.setMinimumSize(d);
        viewport.setMaximumSize(d);
    }
    
    private void addWaterMarkLabel() {
		JLabel waterMarkLabel = new JLabel("<html><center>Click here to enter your answer by keyboard<BR>and/or use of the function buttons above.</center></html>", SwingConstants.CENTER);
		waterMarkLabel.setForeground(new Color(.5f, .5f, .5f, .5f));
		waterMarkLabel.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 12));
		waterMarkLabel.setOpaque(false);
		// The spacer pushes the hint down by a third of the applet's current height, e.g. 133
		// pixels for a 400 high applet.
		getAppletGlassPane().add(Box.createRigidArea(new Dimension(0, getHeight() / 3)));
		getAppletGlassPane().add(waterMarkLabel);
		getAppletGlassPane().setWaterMarkLabel(waterMarkLabel);


		// Hides the hint at once when a starting value was given; relies on parseParameters having
		// set mathml.
		if(!mathml.equals(EMPTY_MATHML)) {
			getAppletGlassPane().hideWaterMark();
		}
    }

    /**
     * Builds the reset confirmation: a bordered grey panel with a question and OK/Cancel buttons,
     * held between 50-pixel spacers in a transparent panel that the glass pane shows and hides.
     */
    private void addWarningPanel() {
		JPanel holderPanel = new JPanel();
		JPanel warningPanel = new JPanel(); 
		holderPanel.setLayout(new BoxLayout(holderPanel, BoxLayout.X_AXIS));
		holderPanel.setOpaque(false);
		warningPanel.setLayout(new BoxLayout(warningPanel,BoxLayout.Y_AXIS));
		warningPanel.setBackground(new Color(0.90f, 0.90f, 0.90f, 1));
        warningPanel.setBorder(new LineBorder(Color.black, 1, true)); 

        warningPanel.getSize();
        warningPanel.setOpaque(true);
        JLabel buttonLabel = new JLabel("<html><center>Are you sure you want to reset the equation space?</center></html>", SwingConstants.CENTER);

        buttonLabel.setAlignmentX(0.5f);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setOpaque(false);
        JButton okButton = new JButton("OK");
        okButton.setPreferredSize(new Dimension(80, 25));
        okButton.setMinimumSize(new Dimension(80, 25));
        okButton.setMaximumSize(new Dimension(80, 25));
        okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					// OK clears the editor by loading EMPTY_MATHML; a failure is only printed, and
					// the watermark is shown again either way.
					setMathML(EMPTY_MATHML);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				getAppletGlassPane().showWaterMark();
        		view.repaint();
			}
        	
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(80, 25));
        cancelButton.setMinimumSize(new Dimension(80, 25));
        cancelButton.setMaximumSize(new Dimension(80, 25));
        cancelButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// Cancel only hides the panel and leaves the content untouched.
        		getAppletGlassPane().hideWarning();
        		view.repaint();
        	}
        });
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);
        
        warningPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        warningPanel.add(buttonLabel);
        warningPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        warningPanel.add(buttonPanel);
        warningPanel.add(Box.createRigidArea(new Dimension(0, 10)));
       
        // The holder starts hidden until the glass pane's showWarning is called from the toolbar
        // reset button.
        holderPanel.setVisible(false);        
		holderPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		holderPanel.add(warningPanel);		
		holderPanel.add(Box.createRigidArea(new Dimension(50, 0)));
		getAppletGlassPane().add(holderPanel);
		getAppletGlassPane().setWarningPanel(holderPanel);
	 
    }
    /**
     * Looks the path up on the class path relative to this class; on a miss it prints the path to
     * standard error and returns null.
     */
    protected ImageIcon createImageIcon(String path, String description) {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * application is already trimmed and lowercased by parseParameters, so both
     * MAPLE_TA_APPLICATION values pass the startsWith test.
     */
    private void setEditAndDisplayOptions(String application) {
        // Configure the instance for Maple T.A. specific options
        if (application.startsWith(MAPLE_TA_APPLICATION)) {
            // Register $ as an identifier character
            this.view.registerIdentifierCharacter(DOLLAR_SIGN_CHAR);
        }
        // Turn identifier auto-italicization off in the view if the "no-italics" mode is
        // specified by Maple T.A., on otherwise: the mode is kept for every editor in the JVM.
        this.view.initializeItalicsMode(!application.equals(MAPLE_TA_APPLICATION_NO_ITALICS));
        // A static field, so the setting is shared by all operator models in the JVM; the last
        // editor to initialise decides it for every editor.
        WmiMathOperatorModel.disableStretchyOps = this.disableStretchyOperators;
    }

    /**
     * The order of reads matters: breakWidth defaults to mathmlWidth and is capped by it, so the
     * width is read first. For example, mathmlWidth=250 with breakWidth=400 gives 250, and with
     * breakWidth absent also gives 250.
     */
    private void parseParameters() {
        // Read the width parameter
        String widthString = this.getParameter(WIDTH_PARAMETER);
        if (widthString != null) {
            try {
                this.mathmlWidth = Integer.parseInt(widthString);
            }
            catch (NumberFormatException nfe) {
                this.mathmlWidth = DEFAULT_WIDTH;
            }
        }
        else {
            this.mathmlWidth = DEFAULT_WIDTH;
        }

        // Read the height parameter
        String heightString = this.getParameter(HEIGHT_PARAMETER);
        if (heightString != null) {
            try {
                this.mathmlHeight = Integer.parseInt(heightString);
            }
            catch (NumberFormatException nfe) {
                this.mathmlHeight = DEFAULT_HEIGHT;
            }
        }
        else {
            this.mathmlHeight = DEFAULT_HEIGHT;
        }

        // Read the break-width parameter
        String breakWidthString = this.getParameter(BREAK_WIDTH_PARAMETER);
        if (breakWidthString != null) {
            try {
                this.breakWidth = Integer.parseInt(breakWidthString);
            }
            catch (NumberFormatException nfe) {
                this.breakWidth = this.mathmlWidth;
            }
        }
        else {
            this.breakWidth = this.mathmlWidth;
        }
        
        if (this.breakWidth > this.mathmlWidth) {
            this.breakWidth = this.mathmlWidth;
        }

        // Read the editable parameter
        String editableString = this.getParameter(EDITABLE_PARAMETER);
        // Only "false" in any letter case disables editing; a missing or other value leaves the
        // editor editable.
        if (editableString != null && editableString.toLowerCase().equals("false")) {
            this.editable = false;
        }
        else {
            this.editable = true;
        }

        // Read the palette parameter
        String paletteString = this.getParameter(PALETTE_PARAMETER);
        if (paletteString != null && paletteString.toLowerCase().equals(EXTENDED_PALETTE)) {
            this.extendedPalette = true;
        }
        else {
            this.extendedPalette = DEFAULT_EXTENDED_PALETTE;
        }

        // Read the palette content parameter; anything not starting with <tb> is a file name
        this.paletteContent = this.getParameter(PALETTE_CONTENT_PARAMETER);
        // A value starting with <tb> is used as palette text as it stands; any other value is
        // treated as a local file path and replaced by that file's contents.
        if (this.paletteContent != null && !this.paletteContent.startsWith("<tb>")) {
            this.paletteContent = this.readPaletteFile(this.paletteContent);
        }

        // Read the toolbar parameter
        String toolbarString = this.getParameter(TOOLBAR_PARAMETER);
        // Only "true" in any letter case shows the toolbar.
        if (toolbarString != null && toolbarString.toLowerCase().equals("true")) {
            this.useToolbar = true;
        }
        else {
            this.useToolbar = false;
        }

        // Read the application parameter
        String applicationString = this.getParameter(APPLICATION_PARAMETER);
        if (applicationString != null) {
            // Trimming and lowercasing let a value such as " MapleTA " match the lowercase
            // constants.
            this.application = applicationString.trim().toLowerCase();
        }
        else {
            this.application = DEFAULT_APPLICATION;
        }

        // Read the tooltip parameter
        String tooltipString = this.getParameter(TOOLTIP_PARAMETER);
        if (tooltipString != null) {
            this.tooltip = tooltipString.trim();
        }
        else {
            // A null tooltip is passed to setToolTipText in createGUI, which means no tooltip.
            this.tooltip = null;
        }
                
        // Read the MathML parameter
        this.mathml = this.getParameter(MATHML_PARAMETER);
        // Blank input gives the empty editor; input starting with % is treated as URL encoded,
        // while anything else is used as it stands.
        if (this.mathml == null || this.mathml.trim().equals("")) {
            this.mathml = EMPTY_MATHML;
        }
        else if (this.mathml.startsWith("%")) {
            // Hand-decode the input since this is likely coming in as a URL encoding
            this.mathml = this.decodeMathML(this.mathml);
        }

        String disableStretchyOpsString = this.getParameter(DISABLE_STRETCHY_OPS_PARAMETER);
        // The value is trimmed here, unlike the editable and toolbar checks.
        if (disableStretchyOpsString != null && disableStretchyOpsString.toLowerCase().trim().equals("true")) {
            this.disableStretchyOperators = true;
        }
        else {
            this.disableStretchyOperators = false;
        }
            
    }

    /**
     * Joins the lines without separators and skips lines starting with #. When the file is missing
     * or cannot be read, the error is logged and the text read so far is returned, which may be
     * empty. Closing the FileReader releases the file.
     */
    private String readPaletteFile(String fileName) {
        FileReader r = null;
        StringBuffer palette = new StringBuffer();

        try {
            File f = new File(fileName);
            r = new FileReader(f);
            BufferedReader reader = new BufferedReader(r);
            String line = reader.readLine();
            while(line != null) {
                // Skip comment lines, concatenate the rest
                if(!line.startsWith("#")) {
                    palette.append(line);
                }
                line = reader.readLine();
            }
        }
        catch (FileNotFoundException e) {
            WmiErrorLog.log(e);
        }
        catch (IOException e) {
        	WmiErrorLog.log(e);
        }
        finally {
            if (r != null) {
                try {
                    r.close();
                }
                catch (IOException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
        return palette.toString();        
    }

    
    /**
     * Loads the starting value at init. It clears the model, parses the input as shaped by
     * WmiMathMLImportParser.formatInput, groups loose top-level items before flushing the parser,
     * then refreshes the view under a nested read lock. Model exceptions are logged rather than
     * thrown, and the write lock is released in the finally block; if the lock is not obtained,
     * nothing is loaded.
     */
    private void parseMathML(String inputMathML) {
        if(WmiModelLock.writeLock(this.doc, true)) {
            try{
                this.doc.removeChildren(0, this.doc.getChildCount());
                WmiMathMLImportParser parser = new WmiMathMLImportParser();
                parser.parse(new StringReader(WmiMathMLImportParser.formatInput(inputMathML, null, 0)), this.doc, 0);
                groupIntoOneRow();
                parser.flush();

                if(WmiModelLock.readLock(this.doc, true)) {
                    try{
                        this.view.updateView();
                    }
                    finally{
                        WmiModelLock.readUnlock(this.doc);
                    }
                }
            }
            catch (WmiNoReadAccessException nrae){
            	WmiErrorLog.log(nrae);
            }
            catch (WmiNoWriteAccessException nwae) {
            	WmiErrorLog.log(nwae);
            }
            catch(WmiParseException pe) {
                // This occurs when the expression is parsed incorrectly
            	WmiErrorLog.log(pe);
            }
            catch(WmiModelIndexOutOfBoundsException miob) {
            	WmiErrorLog.log(miob);

            }
            finally {
                WmiModelLock.writeUnlock(this.doc);
            }
        }
    }

    /**
     * Decodes URL form encoding: a plus sign becomes a space, each %XX adds one byte to a buffer,
     * and other characters are copied unchanged. Bytes are held until the next plain character, so
     * multi-byte UTF-8 sequences decode together; for example "%3Cmi%3Ex" gives "<mi>x". A literal
     * plus must therefore arrive as %2B.
     */
    private String decodeMathML(String mathml) {
        StringBuffer out = new StringBuffer(mathml.length());
        StringBuffer hexCode = new StringBuffer("XX");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        char c;

        while (i < mathml.length()) {
            switch (c = mathml.charAt(i)) {
                case '+':
                    appendDecodedBytes(bytes, out);
                    out.append(' ');
                    break;
                case '%':
                    try {
                        // Pre-increments move i onto the two hex digits, and the ++i at the end of
                        // the loop steps past the second. A % with fewer than two characters after
                        // it, or non-hex digits, throws and empties the whole result.
                        hexCode.setCharAt(0, mathml.charAt(++i));
                        hexCode.setCharAt(1, mathml.charAt(++i));

                        bytes.write(Integer.valueOf(hexCode.toString(), 16).intValue());
                    }
                    catch (Exception e) {
                        // The embedded MathML cannot be decoded, so the content is dropped
                        return "";
                    }
                    break;
                default:
                    appendDecodedBytes(bytes, out);
                    out.append(c);
                    break;
            }
            ++i;
        }

        // Flushes bytes still pending when the input ends in an escape, e.g. a trailing "%3E".
        appendDecodedBytes(bytes, out);
        return out.toString();
    }

    /**
     * Decodes the pending bytes as UTF-8, appends them and empties the buffer; with nothing
     * pending it appends an empty string. Malformed sequences are replaced by the String decoder
     * rather than rejected.
     */
    private static void appendDecodedBytes(ByteArrayOutputStream bytes, StringBuffer out) {
        try {
            out.append(bytes.toString("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            WmiErrorLog.log(e);
        }
        bytes.reset();
    }

    
    /**
     * Sets the content of the editor to the MathML string specified.
     * URL encoded input (starting with '%') is decoded first; null or blank
     * input clears the editor.
     * 
     * @param mathml A MathML string which shall be parsed and set into the
     *               applet's display area.  Must have the surrounding <math>
     *               tags around it.
     */
    public void setMathML(String mathml) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiParseException,
               WmiModelIndexOutOfBoundsException {

    	// Normalises the input the same way parseParameters treats the mathml parameter.
    	if (mathml == null || mathml.trim().equals("")) {
    		mathml = EMPTY_MATHML;
	    }
	    else if (mathml.startsWith("%")) {
	        // Hand-decode the input since this is likely coming in as a URL encoding
	        mathml = decodeMathML(mathml);
	    }        
        
        // The watermark is hidden later on the event thread, since callers need not be on it;
        // empty content leaves the watermark as it is.
        if(!mathml.equals(EMPTY_MATHML)) {
        	SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					getAppletGlassPane().hideWaterMark();
				}
        	});
        }

        boolean hasWriteLock = false;
        boolean hasReadLock = false;
        WmiMathMLImportParser parser = new WmiMathMLImportParser();

        try {
            // If the write lock is not obtained, the content is left unchanged and the method
            // returns normally.
            hasWriteLock = WmiModelLock.writeLock(this.doc, false);
            if (hasWriteLock) {
                this.doc.removeChildren(0, this.doc.getChildCount());
                // parse the MathML
                mathml = new StringBuilder(mathml.startsWith("<?xml") ? "" : "<?xml version=\"1.0\" standalone=\"no\" ?>").append(mathml.replaceAll("\\n","")).toString();
                parser.parse(new StringReader(mathml), this.doc, 0);
                // Grouping happens before flush, as in parseMathML.
                groupIntoOneRow();
                parser.flush();
                // The selection is cleared because the models it covered were just removed.
                this.view.setSelection(null);
                this.view.updateView();
            }
        }
        catch(WmiParseException pe) {
            // A parse error is shown inside the editor as an merror holding the ParseErrorMessage
            // resource text. This still runs under the write lock, since the finally block runs
            // after the catch.
            String errorMessage = 
                 new StringBuilder("<math><mrow><merror>").append(resources.getStringForKey("ParseErrorMessage")).append("</merror></mrow></math>").toString();
            // what the failed parse had built so far goes, so the message stands alone
            this.doc.removeChildren(0, this.doc.getChildCount());
            parser.parse(new StringReader(errorMessage),
                                          this.doc, 0);
            this.view.updateView();
            // Returns normally, so callers get no exception for bad MathML, only the displayed
            // message.
            return;
        }
        finally {
            if (hasWriteLock) {
                WmiModelLock.writeUnlock(this.doc);
            }

            if (hasReadLock) {
                WmiModelLock.readUnlock(this.doc);
            }
        }
    }

    /**
     * Several items with no mrow around them (a starting value or the page's setMathML), directly in
     * the math or in an mstyle that is all of it, go into one row, as typed math stands in.
     */
    private void groupIntoOneRow() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        // Starts at the first math element and descends through any chain of single mstyle
        // children. For example, math > mstyle > (mi x, mo +, mi y) reaches the mstyle and wraps
        // its three children in one inline math model; a single child or no math element is left
        // alone.
        WmiCompositeModel math = (WmiCompositeModel)WmiModelUtil.findFirstDescendantOfTag(this.doc, WmiModelTag.MATH);
        while (math != null && math.getChildCount() == 1 && math.getChild(0).getTag() == WmiModelTag.MATH_STYLE) {
            math = (WmiCompositeModel)math.getChild(0);
        }
        if (math != null && math.getChildCount() > 1) {
            math.groupChildren(new WmiInlineMathModel(this.doc), 0, math.getChildCount());
        }
    }

    /**
     * Formats the whole document as presentation MathML under a read lock; without the lock it
     * returns the empty string. Formatter exceptions propagate after the lock is released.
     */
    public String getPresentationMathML() throws WmiFormatException, WmiNoReadAccessException
    {
        String mathml = "";
        boolean hasWriteLock = false;
        boolean hasReadLock = false;
       
        try {
            hasReadLock = WmiModelLock.readLock(this.doc, true);
            if (hasReadLock) {
                WmiMathMLPresentationFormatter formatter = 
                    new WmiMathMLPresentationFormatter(this.view);
                StringWriter writer = 
                    new StringWriter();
                formatter.format(writer,this.doc);
                mathml = writer.toString();
            }
        }
        finally {
            if(hasReadLock){
                WmiModelLock.readUnlock(this.doc);
            }
        }
        return mathml;
    }

    /**
     * Returns the MathML of the current selection, produced through the same transfer path as a
     * copy, under a read lock; the empty string when there is no lock, no selection, no transfer
     * or no String data.
     */
    public String getSelectionPresentationMathML()
        throws WmiFormatException, WmiNoReadAccessException
    {
        String mathml = "";
        boolean hasWriteLock = false;
        boolean hasReadLock = false;

        try {
            hasReadLock = WmiModelLock.readLock(this.doc, true);
            if (hasReadLock) {
                WmiSelection selection = this.view.getSelection();
                // Nothing selected (the caret alone), or a selection that gives no transfer (cells
                // of one table row, which copy nothing either), answers the empty string.
                WmiTransfer transfer = selection == null ? null : WmiMathMLTransfer
                    .createTransferable(selection);
                Object mathmlData = transfer == null ? null : transfer
                    .getTransferData(DataFlavor.stringFlavor);
                // instanceof is false for null too, so non-String transfer data also gives the
                // empty string.
                if (mathmlData != null && mathmlData instanceof String) {
                    mathml = mathmlData.toString();
                }
            }
        }
        finally {
            if(hasReadLock){
                WmiModelLock.readUnlock(this.doc);
            }
        }
        return mathml;
    }

    /**
     * Added only for editable editors; each click in the view calls
     * WmiEntityListCommand.popDownList.
     */
    public class EditorMouseListener implements MouseListener {

        public void mouseClicked(MouseEvent event)
        {
            WmiEntityListCommand.popDownList();
        }

        public void mousePressed(MouseEvent event)
        {
        }

        public void mouseReleased(MouseEvent event)
        {
        }

        public void mouseEntered(MouseEvent event)
        {
        }

        public void mouseExited(MouseEvent event)
        {
        }
    }

	/**
	 * Exposes the content pane, which is protected in JApplet, to the glass pane listener set up
	 * in createGUI.
	 */
	public Container getAppletContentPane() {
		return getContentPane();
	}

	/**
	 * The cast holds only after createGUI has installed MyGlassPane; an earlier call throws
	 * ClassCastException.
	 */
	public MyGlassPane getAppletGlassPane() {
		return (MyGlassPane) getGlassPane();
	}
}
