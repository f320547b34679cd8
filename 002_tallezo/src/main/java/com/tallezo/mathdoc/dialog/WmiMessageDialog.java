package com.tallezo.mathdoc.dialog;

import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <code>WmiMessageDialog</code> is a dialog containing a message, an icon for the message type
 * and a row of buttons selected by the option type.
 */
public class WmiMessageDialog extends WmiDialog
{

	// Applicable Resource strings for this object.
	protected static final String DONT_SAVE = "DONT_SAVE"; //$NON-NLS-1$
	protected static final String DONT_SAVE_MAC_KEY = "DONT_SAVE.key.mac"; //$NON-NLS-1$
	protected static final String NO = "NO"; //$NON-NLS-1$
	protected static final String YES = "YES"; //$NON-NLS-1$
	protected static final String SAVE = "SAVE"; //$NON-NLS-1$
	protected static final String YES_ALL = "YES_TO_ALL"; //$NON-NLS-1$
	
	protected static final String HTML_PREFIX = "<html>"; //$NON-NLS-1$
	protected static final String HTML_SUFFIX = "</html>"; //$NON-NLS-1$
	
	protected static final int MAX_LABEL_WIDTH = 350;
	protected static final int MIN_LABEL_WIDTH = 300;

	// Various message types that one can show.
	/**
	 * @see WmiMessageDialog#setMessageType
	 */
	public static final int MESSAGE_PLAIN = 101;

	/**
	 * @see WmiMessageDialog#setMessageType
	 */
	public static final int MESSAGE_ERROR = 102;

	/**
	 * @see WmiMessageDialog#setMessageType
	 */
	public static final int MESSAGE_INFORMATION = 103;

	/**
	 * @see WmiMessageDialog#setMessageType
	 */
	public static final int MESSAGE_QUESTION = 104;

	/**
	 * @see WmiMessageDialog#setMessageType
	 */
	public static final int MESSAGE_WARNING = 105;

	// Available options.
	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_OK = 0;

	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_OK_CANCEL = 1;
	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_YES_NO = 2;

	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_YES_NO_CANCEL = 3;

	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_YES_YESALL_NO_CANCEL = 4;

	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_SAVE_DONTSAVE_CANCEL = 5;

	/**
	 * @see WmiMessageDialog#setOptionType
	 */
	public static final int OPTION_SAVE_CANCEL = 6;

	// Return values for this object.
	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_CLOSED = -1;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_OK = 0;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_CANCEL = 1;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_YES = 2;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_NO = 3;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_YES_TO_ALL = 4;

	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_OK_CHECKED = 5;


	/**
	 * Possible return value for the show methods.
	 *
	 * @see #showDialog
	 */
	public static final int RETURN_OK_UNCHECKED = 6;

	// Additional components for this dialog.
	private WmiDialogButton noButton = null;
	private WmiDialogButton yesButton = null;
	private WmiDialogButton yesToAllButton = null;
	private JPanel supplimentalPanel = null;

	// The internal path to the resource for this object.
	protected String resourcePath = null;

	// Attributes of this object.
	protected String message = ""; //$NON-NLS-1$
	protected int messageType = MESSAGE_PLAIN;
	protected int optionType = OPTION_OK;
	protected int returnValue = RETURN_CLOSED;
	private boolean layoutDone = false;
	protected boolean buttonHotKeys = true;

	
	public WmiMessageDialog(String resourceFile)
	{
		this(resourceFile, null);
	}
	
	public WmiMessageDialog(String resourceFile, JFrame parent)
	{
		super(parent);
		resourcePath = resourceFile;
	}

	
	/**
	 * Many of the text labels call this method to convert their text into
	 * HTML before they are displayed. This typically involves wrapping
	 * the text with the HTML tag and swapping in line break tags for the
	 * new line character.
	 *
	 * @param buffer the label text as entered.
	 */
	public static void addHTMLMarkup(StringBuffer buffer)
	{
		int index = -1;
		int searchIndex = 0;

		// Do the line breaks
		while((index = buffer.indexOf("\n", searchIndex)) != -1)
		{
			buffer.replace(index, index + 1, "<br>");
			searchIndex = index;
		}

		// Add the HTML markups
		if(buffer.indexOf(HTML_PREFIX) == -1)
		{
			buffer.insert(0, HTML_PREFIX);
		}

		if(buffer.indexOf(HTML_SUFFIX) == -1)
		{
			buffer.append(HTML_SUFFIX);
		}
	}


	/**
	 * Initializes the dialog and removes the root pane border on
	 * platforms other than Mac.
	 */
	protected void initializeDialog()
	{
		super.initializeDialog();
		if (!(RuntimePlatform.isMac()))
		{
			this.getRootPane().setBorder(null);
		}
	}

	/**
	 * Splits out the adding of the listeners from the Createmessage method. This is needed by the
	 * subclass WmiMessageCheckDialog.
	 */
	protected void addListeners()
	{
		if(yesToAllButton != null)
		{
			yesToAllButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					returnValue = RETURN_YES_TO_ALL;
					dispose();
				}
			});
		}

		if(yesButton != null)
		{
			yesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					returnValue = RETURN_YES;
					dispose();
				}
			});
		}

		if(noButton != null)
		{
			noButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					returnValue = RETURN_NO;
					dispose();
				}
			});
		}
	}

	/**
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#createButtonPanel()
	 */
	protected JPanel createButtonPanel()
	{
		// Overridden because of the new button options.
		Component[] buttons = initializeButtons();

		JPanel buttonPanel = new JPanel();
		int hspace = RuntimePlatform.isMac() ? 12 : 5;
		buttonPanel.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, hspace);
		buttonPanel.add((Box.createHorizontalGlue()), c);

		// Every button but the last gets a right gap of hspace (12 on Mac, 5 elsewhere). The last
		// is added after the loop with no inset, so the row ends flush.
		for(int i = 0; i < buttons.length - 1; i++)
		{
			c.gridx++;
			buttonPanel.add((buttons[i]), c);
		}

		c.gridx++;
		c.insets = new Insets(0, 0, 0, 0);
		buttonPanel.add((buttons[buttons.length - 1]), c);
		
		// On Mac update default focus after panel is initialized
		if(RuntimePlatform.isMac()){
			final Component focusButton = buttons[buttons.length - 1];
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					focusButton.requestFocus();
				}
			});
		}

		return buttonPanel;
	}

	/**
	 * Creates the various buttons that will be needed for this object.
	 *
	 * @return Component[] of buttons related to this object.
	 */
	protected Component[] initializeButtons()
	{
		Component[] buttons = null;
		
		if (RuntimePlatform.isMac())
		{
			// Shadow the setting of the button layout per platform per use on Mac
			// Mac style button layout is right-justified with a leading horizontal glue
			// followed by the buttons in standard order Cancel, Alternative, Primary.
			// Returns an array of buttons ordered 0..<N> with glue located at index 0 
			switch (this.optionType) 
			{
				// With only one button there is no leading glue.
				case OPTION_OK:
					buttons = new Component[1];
					
					buttons[0] = createOKButton();
					break;
				
				case OPTION_OK_CANCEL:
					buttons = new Component[3];
					
					buttons[2] = createOKButton();
					buttons[1] = createCancelButton();
					buttons[0] = Box.createHorizontalGlue();
					break;
					
				case OPTION_YES_NO:
					buttons = new Component[3];
					
					buttons[2] = yesButton = createButton(YES);
					buttons[1] = noButton = createButton(NO);
					buttons[0] = Box.createHorizontalGlue();
					break;
					
				case OPTION_YES_NO_CANCEL:
					buttons = new Component[4];
					
					buttons[3] = yesButton = createButton(YES);
					buttons[2] = noButton = createButton(NO);
					buttons[1] = cancelButton = createCancelButton();
					buttons[0] = Box.createHorizontalGlue();
					break;
					
				case OPTION_YES_YESALL_NO_CANCEL:
					buttons = new Component[5];
					
					buttons[4] = yesButton = createButton(YES);
					buttons[3] = yesToAllButton = createButton(YES_ALL);
					buttons[2] = noButton = createButton(NO);
					buttons[1] = createCancelButton();
					buttons[0] = Box.createHorizontalGlue();
					break;
					
				case OPTION_SAVE_DONTSAVE_CANCEL:
					buttons = new Component[5];
					
					buttons[4] = yesButton = createButton(SAVE);
					buttons[3] = createCancelButton();
					// Fixed struts stand in for glue here. The 54 pixels before Don't Save and the
					// 12 after it set that button apart from Cancel and Save.
					buttons[2] = Box.createHorizontalStrut(12);
					buttons[1] = noButton = createButton(DONT_SAVE);
					if(RuntimePlatform.isMac())
					{
						// A null key, or hot keys turned off, leaves Don't Save without a
						// shortcut.
						String noSaveKey = mapResourceKey(DONT_SAVE_MAC_KEY);
						if(noSaveKey != null && this.buttonHotKeys)
						{
							noButton.activateHotKey(noSaveKey);
						}
					}
					buttons[0] = Box.createHorizontalStrut(54);
					break;
					
				case OPTION_SAVE_CANCEL:
					buttons = new Component[3];
				
					buttons[2] = yesButton = createButton(SAVE);
					buttons[1] = createCancelButton();
					buttons[0] = Box.createHorizontalGlue();
					break;
					
				default:
						// Nothing to do.
			}		
		}
		else
		{
			switch(this.optionType)
			{
				case OPTION_OK:
	
					// Use the default OK button.
					buttons = new Component[1];
					buttons[0] = yesButton = createOKButton();
					if (this.buttonHotKeys)
						yesButton.activateHotKey("O");
					break;
	
				case OPTION_OK_CANCEL:
	
					// Use the default OK and Cancel buttons.
					buttons = new Component[2];
					buttons[0] = yesButton = createOKButton();
					buttons[1] = cancelButton = createCancelButton();
					if (this.buttonHotKeys)
					{
						yesButton.activateHotKey("O");
						cancelButton.activateHotKey("C");
					}
					break;
	
				case OPTION_YES_NO:
	
					// Create a Yes and No button.
					buttons = new Component[2];
					buttons[0] = yesButton = createButton(YES);
					buttons[1] = noButton = createButton(NO);
					if (this.buttonHotKeys)
					{
						yesButton.activateHotKey("Y");
						noButton.activateHotKey("N");
					}
					break;
	
				case OPTION_SAVE_CANCEL:
	
					// Create a Save and Cancel button.
					buttons = new Component[2];
					buttons[0] = yesButton = createButton(SAVE);
					buttons[1] = cancelButton = createCancelButton();
					if (this.buttonHotKeys)
					{
						yesButton.activateHotKey("S");
						cancelButton.activateHotKey("C");
					}
					break;
				// Outside Mac this option shares the Yes/No/Cancel buttons, labels and hot keys.
				// Save and Don't Save are still reported as RETURN_YES and RETURN_NO through
				// addListeners.
				case OPTION_SAVE_DONTSAVE_CANCEL:
				case OPTION_YES_NO_CANCEL:
	
					// Create a Yes, No and Cancel button.
					buttons = new Component[3];
					buttons[0] = yesButton = createButton(YES);
					buttons[1] = noButton = createButton(NO);
					buttons[2] = cancelButton = createCancelButton();
					if (this.buttonHotKeys)
					{
						yesButton.activateHotKey("Y");
						noButton.activateHotKey("N");
						cancelButton.activateHotKey("C");
					}
					break;
	
				case OPTION_YES_YESALL_NO_CANCEL:
					// Create a Yes, Yes All, No and Cancel button.
					buttons = new Component[4];
					buttons[0] = yesButton = createButton(YES);
					buttons[1] = yesToAllButton = createButton(YES_ALL);
					buttons[2] = noButton = createButton(NO);
					buttons[3] = cancelButton = createCancelButton();
					if (this.buttonHotKeys)
					{
						yesButton.activateHotKey("Y");
						yesToAllButton.activateHotKey("A");
						noButton.activateHotKey("N");
						cancelButton.activateHotKey("C");
					}
				break;

				// Any unknown option type leaves buttons null.
				default:
					// Nothing to do.
			}
		}
		return buttons;
	}

	/**
	 * Calls setMessage(String, null);
	 *
	 * @see #setMessage
	 */
	public void setMessage(String newMessageKey)
	{
		setMessage(newMessageKey, null);
	}

	/**
	 * Sets the message used for this object.
	 *
	 * @param newMessageKey The resource string.
	 * @param insert An object to be inserted into the resource string.
	 */
	public void setMessage(String newMessageKey, Object insert)
	{
		// The stored text is looked up through the resource file given to the constructor.
		// Changing it after the first show has no effect, because the label is built only once.
		message = mapResourceKey(newMessageKey, insert);
	}

	/**
	 * The <code>setMessageType</code> method sets the type of message (e.g. error, warning, etc.) that is to
	 * be used to decide what icon to display or how to alert the user.
	 *
	 * @param newMessageType an <code>int</code> - this must be one of the constants specified in this class
	 */
	public void setMessageType(int newMessageType)
	{
		messageType = newMessageType;
	}

	/**
	 * The <code>setOptionType</code> method tells the UI what kinds of options to display to the user
	 * as buttons at the bottom of the dialog box.
	 *
	 * @param newOptionType an <code>int</code> specifying the options the user has
	 **/
	public void setOptionType(int newOptionType)
	{
		optionType = newOptionType;
	}
	
	/**
	 * Calls show and returns the return value.
	 *
	 * @see #show
	 */
	public int showDialog()
	{
		// returnValue is read as soon as show() returns. It is never reset, so a reused dialog
		// reports the last choice unless a button sets it again. If no action sets it, it stays
		// RETURN_CLOSED.
		show();
		return returnValue;
	}

	/**
	 * Creates the message for this dialog. Many Subclass override
	 * this method to add additional functionality.
	 *
	 * @return the component showing the message.
	 */
	protected JComponent createMessage()
	{
		StringBuffer buff = new StringBuffer(this.message);
		addHTMLMarkup(buff);

		// The text passes through addHTMLMarkup first, so newlines in the message show as line
		// breaks in the label.
		JLabel text = new JLabel(new String(buff));
		if ((this.optionType == OPTION_SAVE_DONTSAVE_CANCEL) && (RuntimePlatform.isMac())){
			Font f = text.getFont();
			Font boldFont = f.deriveFont(Font.BOLD, 13f);
			text.setFont(boldFont);
		}
		// The label width is kept between 300 and 350 pixels so long messages wrap.
		applyTextSizeConstraint(text, MIN_LABEL_WIDTH, MAX_LABEL_WIDTH);
		text.setVerticalAlignment(SwingConstants.TOP);

		return text;
	}

	/**
	 * Adds all of the components for this object.
	 *
	 */
	protected void addComponents()
	{
		// The buttons depend upon the option selected.
		JPanel buttonPanel = createButtonPanel();

		// Create the message.
		JComponent dialogText = createMessage();

		// Create an icon for this object.
		Object iconKey = "OptionPane.plainIcon";
		// Any type not listed here, including MESSAGE_PLAIN, keeps the plain icon.
		switch(this.messageType)
		{
			case MESSAGE_ERROR:
				iconKey = "OptionPane.errorIcon";
				break;
			case MESSAGE_INFORMATION:
				iconKey = "OptionPane.informationIcon";
				break;
			case MESSAGE_QUESTION:
				iconKey = "OptionPane.questionIcon";
				break;
			case MESSAGE_WARNING:
				iconKey = "OptionPane.warningIcon";
				break;
			default:
				// Nothing to do.
		}

		JLabel icon = new JLabel(UIManager.getIcon(iconKey));

		// Attach any listeners required.
		addListeners();

		// Now layout this portion of the dialog.
		JPanel contentPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		contentPanel.setLayout(gridbag);
		int gridY = 0;

		// Layout the icon, we can only add to the content pane after
		// we have layed out all our sub components, since we need to
		// first ask the sub components what large they are.
		synchronized(getTreeLock())
		{
			c.anchor = GridBagConstraints.NORTHWEST;
			// RELATIVE makes the icon span every row up to the button row. The text and any
			// supplementary panel sit beside it in column 1.
			c.gridheight = GridBagConstraints.RELATIVE;
			gridbag.setConstraints(icon, c);
			contentPanel.add(icon);

			// Layout the text.
			c.gridheight = 1;
			c.gridx = 1;
			c.anchor = RuntimePlatform.isMac() ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
			c.insets = new Insets(0, 10, 0, 0);
			gridbag.setConstraints(dialogText, c);
			contentPanel.add(dialogText);
			gridY++;

			if (supplimentalPanel != null) {
				c.gridx = 1;
				c.gridy = gridY;
				c.insets = new Insets(15, 10, 0, 0);
				c.anchor = GridBagConstraints.WEST;
				contentPanel.add(supplimentalPanel, c);
				gridY++;
			}

			// The button row spans both columns, below the icon and the text.
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = gridY;

			// Add the spacing between the text and the buttons.
			c.insets = new Insets(15, 0, 0, 0);

			// buttons in right for Mac or centered for other platforms
			c.anchor = RuntimePlatform.isMac() ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
			gridbag.setConstraints(buttonPanel, c);

			contentPanel.add(buttonPanel);
			gridY++;

			Container contentPane = getContentPane();
			gridbag = new GridBagLayout();
			c = new GridBagConstraints();
			contentPane.setLayout(gridbag);

			// Add the panel to the content panel.
			// No margins on Mac since the content goes to the edges.
			if (!RuntimePlatform.isMac())
			{
				// Elsewhere the content is framed by a 10/15 pixel margin. This pairs with the
				// root pane border removed in initializeDialog.
				c.insets = new Insets(10, 15, 10, 15);
			}

			gridbag.setConstraints(contentPanel, c);
			contentPane.add(contentPanel);
		}
		
		// Set default button for the dialog
		switch (optionType)
		{
			// OPTION_SAVE_CANCEL, and any unknown type, get no default button, so Enter does not
			// pick one.
			case OPTION_OK: case OPTION_OK_CANCEL:
				this.getRootPane().setDefaultButton(okButton);
				break;
			case OPTION_YES_NO: case OPTION_YES_NO_CANCEL: case OPTION_YES_YESALL_NO_CANCEL: case OPTION_SAVE_DONTSAVE_CANCEL:
				this.getRootPane().setDefaultButton(yesButton);
				break;
		}
	}

	/**
	 * This is the actions performed when the shut down or Cancel button
	 * is pressed.
	 */
	protected void cancelAction()
	{
		// Set before delegating, so the value is in place before the superclass runs its cancel
		// handling.
		returnValue = RETURN_CANCEL;
		super.cancelAction();
	}

	/**
	 * Get the resource file path for this object.
	 *
	 * @see WmiDialog
	 */
	protected String getResourcePath()
	{
		return resourcePath;
	}

	/**
	 * This is the actions performed when the OK button is pressed.
	 */
	protected void okAction()
	{
		// Set before delegating, so the value is in place before the superclass runs its OK
		// handling.
		this.returnValue = RETURN_OK;
		super.okAction();
	}

	/**
	 * Sets an additional panel shown below the message.
	 */
	protected void setSupplimentaryPanel(JPanel p) {
		// Takes effect when the dialog is laid out on first show.
		supplimentalPanel = p;
	}
	
	public void show()
	{
		// Layout happens only on the first show. Message, type, option and supplementary panel
		// changes made after that are not applied.
		if (!layoutDone) {
			this.layoutDialog();
			this.layoutDone = true;
		}
		super.show();
	}


}
