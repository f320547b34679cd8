/*
 * Shows cloud collaboration messages as a pageable table, with search, upload, options and paging
 * controls, and a right-click menu whose entries depend on login state and the selected message.
 * Server calls run on new threads, and their results come back to the event thread through
 * invokeLater, usually via updateOnEDT and updateTableOnEDT. The paging offset start, the login
 * fields and the poll intervals are shared between the event thread and those workers. A Swing
 * timer refreshes the current page every user or guest poll interval, and a second timer reloads
 * the intervals and the group list every thirty minutes. initialize must run before any refresh,
 * because most methods reach through searchPanel.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Cloud;
import com.tallezo.mathdoc.collaboration.cloud.api.Message;
import com.tallezo.mathdoc.components.WmiButton;
import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.components.dockingtools.WmiPalette;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.worksheet.help.WmiHelpManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This panel contains the top level user interface control components for cloud collaboration.
 */

public class WmiMessagePanel extends JPanel implements ActionListener, DropTargetListener
{

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    protected static final String RESOURCES = "com.tallezo.mathdoc.collaboration.cloud.ui.resources.Message";
    /**
     * Each list request asks for 11 messages but paging moves start by only 10, so the extra
     * message shows whether another page exists. For example, the first page requests 11 from
     * offset 0, and Next then requests from offset 10.
     */
    protected static final int MESSAGES_PER_CALL = 11;
    public static final Color WATERMARK_COLOR = Color.gray;
    /**
     * Thirty minutes, 30 * 60 * 1000 = 1,800,000 ms, between reloads of the poll intervals and the
     * group list.
     */
    private static final int UPDATE_POLL = (30 * 60 * 1000);
    protected static final String HOME = "Home";
    protected static final String PAGE_UP = "PageUp";
    protected static final String PAGE_DOWN = "PageDown";
    /**
     * Default guest refresh delay of five minutes. It is static, so every panel instance shares
     * it, and updatePollIntervals replaces it with the server's value. It is narrowed to int when
     * applied to the timer.
     */
    protected static long guestPoll = 5 * 60 * 1000L;
    /**
     * Default refresh delay of one minute while logged in, shared and replaced in the same way as
     * guestPoll.
     */
    protected static long userPoll = 60 * 1000L;
    /**
     * Volatile because worker threads read it while disconnect sets it to null. A null value makes
     * refresh and the poll-interval worker do nothing.
     */
    protected volatile Cloud cloud;
    protected WmiCloudWrapper cloudWrapper;

    protected JFrame frame;
    protected WmiPalette parent;
    /**
     * Palette title captured on the first indicator update, so the pending-members suffix is
     * always appended to the original title and never stacked.
     */
    protected String parentTitle;
    protected WmiMessageTable table;
    protected WmiSearchPanel searchPanel;
    /**
     * Set by doSuccessfulLoginActions and cleared by logout. It selects between the user and guest
     * poll delays and gates the delete, verify and flag menu entries.
     */
    protected boolean isLoggedIn = false;
    /**
     * Compared with message author ids and with the end of group names to decide ownership.
     */
    protected String userId = null;
    protected String user = null;
    /**
     * This is the offset of the first message on the current page. It changes only on the event
     * thread, inside the synchronized paging methods or when an update resets the index, and in
     * the search worker when a refresh's results no longer reach past it (before the table update is queued).
     */
    protected int start = 0;
    /**
     * Created once in createPopupMenuActions and added to a fresh popup on each right-click.
     */
    JMenuItem deleteMenuItem;
    JMenuItem flagMenuItem;
    JMenuItem verifyMenuItem;
    JMenuItem downloadMenuItem;
    JMenuItem translateMenuItem;
    private JButton otherOptionsButton;
    private JButton pageDownButton;
    private JButton pageUpButton;
    private JButton topButton;
    /**
     * Language code of the default locale. A message in this language gets no Translate entry, and
     * translate sends this code to the wrapper.
     */
    private String language = Locale.getDefault().getLanguage();
    /**
     * Volatile and nulled by disconnect; updateTimerOnEDT checks it before and after moving to the
     * event thread.
     */
    private volatile Timer timer;
    private volatile Timer updatePollTimer;
    private ImageIcon moreIcon;
    private ImageIcon moreIndicatorIcon;

    /**
     * Order matters here. The wrapper must exist before initialize hands it to WmiSearchPanel, and
     * the table must exist because addKeyBindings and the layout use it. The timer starts with the
     * guest delay because nobody is logged in yet; the interval fetch runs asynchronously and may
     * change the delay later. refresh comes last because it needs searchPanel.
     */
    public WmiMessagePanel(final JFrame frame, final WmiPalette parent)
    {
        this.frame = frame;
        this.parent = parent;
        String host = getHost();
        cloud = new Cloud(host);
        cloud.setClientId(getClientId());
        cloudWrapper = new WmiCloudWrapper(this, cloud);
        // Starts with an empty iterator, so the table is blank until the first update arrives.
        table = new WmiMessageTable(new ArrayList<Message>().iterator());
        table.addMouseListener(new TableMouseAdapter());
        initialize();
        tryAutoLogin();
        updatePollIntervals();
        // Each tick calls actionPerformed on this panel, which refreshes the current page.
        timer = new Timer((int)WmiMessagePanel.guestPoll, this);
        timer.start();
        updatePollTimer = new Timer(UPDATE_POLL, new UpdatePollIntervals());
        updatePollTimer.start();
        // Dropping anything on the panel only opens the upload dialog; the dropped data is not
        // read.
        setDropTarget(new DropTarget(this, this));
        refresh();
    }

    public void layoutTable(final int width)
    {
        table.layoutTable(width);
    }

    public boolean login(final String name, final String pwd, final String token)
    {
        return cloudWrapper.login(name, pwd, token);
    }

    /**
     * Does nothing once disconnect has cleared cloud. Otherwise it records the user and the id the
     * cloud reports, then calls updateInterface, which asserts it is off the event thread because
     * it fetches groups.
     */
    protected void doSuccessfulLoginActions(final String name)
    {
        if (cloud != null)
        {
            isLoggedIn = true;
            user = name;
            userId = cloud.getUserId();
            updateInterface();
        }
    }

    /**
     * After clearing the login state it rebuilds the interface and passes empty account values to
     * writeToIni, which does nothing in this class.
     */
    public void logout()
    {
        cloud.logout();
        isLoggedIn = false;
        user = null;
        userId = null;
        updateInterface();
        writeToIni("", "", new char[0]);
    }

    /**
     * Fetches groups and pending-member status on the calling thread, which must not be the event
     * thread. On the event thread it then switches the timer delay for the new login state and
     * rebuilds the combo and table with the page index reset.
     */
    protected void updateInterface()
    {
        assert !SwingUtilities.isEventDispatchThread();
        final List<String> groups = cloudWrapper.getGroups();
        final boolean isPendingMembers = isPendingMembers();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateTimerOnEDT();
                updateInterfaceOnEDT(groups, isPendingMembers);
            }
        });
    }

    public boolean isLoggedIn()
    {
        return isLoggedIn;
    }

    public void updateInterfaceOnEDT(final List<String> groups, final boolean isPendingMembers)
    {
        updateInterfaceOnEDT(groups, isPendingMembers, true);
    }

    /**
     * Re-posts itself when called off the event thread. The filter combo is rebuilt before the
     * table reload so getSelectedGroup reads the new list. Passing false for resetIndex keeps the
     * current page and search text, as the thirty-minute poll does.
     */
    public void updateInterfaceOnEDT(final List<String> groups, final boolean isPendingMembers, final boolean resetIndex)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            updateFilterCombo(groups);
            updateOnEDT(getSelectedGroup(), resetIndex);
            updatePendingMembersIndicators(isPendingMembers);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateInterfaceOnEDT(groups, isPendingMembers, resetIndex);
                }
            });
        }
    }

    /**
     * Skipped while searchPanel is still null, before initialize has built it.
     */
    protected void updateFilterCombo(final List<String> groups)
    {
        assert SwingUtilities.isEventDispatchThread();
        if (searchPanel != null)
        {
            searchPanel.addItemsToFilterCombo(groups);
        }
    }

    /**
     * With pending members, shows the indicator wrench icon and appends the notice to the tooltip
     * and the palette title, for example "Title: notice"; otherwise restores the plain icon,
     * tooltip and original title.
     */
    protected void updatePendingMembersIndicators(final boolean isPendingMembers)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            if (isPendingMembers)
            {
                String groupInfo = WmiCloudResources.APPROVE_PENDING_MEMBER_VALUE;
                otherOptionsButton.setIcon(moreIndicatorIcon);
                otherOptionsButton.setToolTipText(WmiCloudResources.MOREBUTTON_TIP_VALUE + groupInfo);
                if (parent != null)
                {
                    if (parentTitle == null)
                    {
                        parentTitle = parent.getTitle();
                    }

                    parent.setTitle(parentTitle + ": " + groupInfo);
                }
            }
            else
            {
                otherOptionsButton.setIcon(moreIcon);
                otherOptionsButton.setToolTipText(WmiCloudResources.MOREBUTTON_TIP_VALUE);
                if (parent != null)
                {
                    if (parentTitle == null)
                    {
                        parentTitle = parent.getTitle();
                    }

                    parent.setTitle(parentTitle);
                }
            }
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updatePendingMembersIndicators(isPendingMembers);
                }
            });
        }
    }

    /**
     * Timer callback; refreshes the current group without moving the page.
     */
    public void actionPerformed(final ActionEvent event)
    {
        refresh();
    }

    /**
     * Stops both timers and drops the cloud, after which refresh, updateTimerOnEDT and the
     * poll-interval worker do nothing.
     */
    public void disconnect()
    {
        timer.stop();
        updatePollTimer.stop();
        timer = null;
        updatePollTimer = null;
        cloud = null;
    }

    /**
     * Build and add the UI controls.
     */
    protected void initialize()
    {
        // The key-binding actions look up the paging buttons only when a key is pressed, so they
        // can be registered before the buttons exist.
        createPopupMenuActions();
        addKeyBindings();
        moreIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Wrench.png");
        moreIndicatorIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Wrench_Action.png");
        ImageIcon refreshIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Refresh.png");
        ImageIcon downIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Down.png");
        ImageIcon downDisabledIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/DownX.png");
        ImageIcon upIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Up.png");
        ImageIcon upDisabledIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/UpX.png");
        ImageIcon googleIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Google.png");
        ImageIcon helpIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/Help.png");
        final JButton helpButton;

        // Mac gets the WmiButton variant and other platforms a plain JButton; both take the same
        // icons and settings below.
        boolean isSquareType = RuntimePlatform.isMac();
        if (isSquareType)
        {
            topButton = new WmiButton(refreshIcon);
            pageDownButton = new WmiButton(downIcon);
            pageUpButton = new WmiButton(upIcon);
            helpButton = new WmiButton(helpIcon);
        }
        else
        {
            topButton = new JButton(refreshIcon);
            pageDownButton = new JButton(downIcon);
            pageUpButton = new JButton(upIcon);
            helpButton = new JButton(helpIcon);
        }
        // The crossed-out icons appear while a page request is pending or no further page exists.
        pageDownButton.setDisabledIcon(downDisabledIcon);
        pageUpButton.setDisabledIcon(upDisabledIcon);
        topButton.setContentAreaFilled(false);
        pageDownButton.setContentAreaFilled(false);
        pageUpButton.setContentAreaFilled(false);
        helpButton.setContentAreaFilled(false);
        topButton.setMargin(new Insets(0, 0, 0, 0));
        pageDownButton.setMargin(new Insets(0, 0, 0, 0));
        pageUpButton.setMargin(new Insets(0, 0, 0, 0));
        helpButton.setMargin(new Insets(0, 0, 0, 0));
        topButton.setToolTipText(WmiCloudResources.TOP_BUTTON_TIP_VALUE);
        pageDownButton.setToolTipText(WmiCloudResources.NEXT_BUTTON_TIP_VALUE);
        pageUpButton.setToolTipText(WmiCloudResources.PREVIOUS_BUTTON_TIP_VALUE);
        // Home disables itself until updateTableOnEDT re-enables it, and reloads from offset 0
        // with the search text cleared.
        topButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                topButton.setEnabled(false);
                updateOnEDT(getSelectedGroup(), true);
            }
        });
        pageDownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                nextAction();
            }
        });
        pageUpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                previousAction();
            }
        });
        // Disabled at first because start is 0 and there is no earlier page.
        pageUpButton.setEnabled(false);
        helpButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent event)
            {
                WmiHelpManager.getInstance().displayHelpPage("worksheet, cloud, overview");
            }

        });

        // Every later call to getSelectedGroup, isSearchText or the search-field helpers goes
        // through this panel, so none of them may run before this line.
        searchPanel = new WmiSearchPanel(this, cloudWrapper);
        ImageIcon uploadIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/upload_to_cloud.png");
        JButton uploadButton = new JButton(uploadIcon);
        uploadButton.setToolTipText(WmiCloudResources.UPLOADBUTTON_TIP_VALUE);
        uploadButton.setContentAreaFilled(false);
        uploadButton.setMargin(new Insets(0, 0, 0, 0));
        uploadButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                displayUploadDialog();
            }
        });
        JLabel label = new JLabel("powered by", googleIcon, SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.LEADING);
        label.setOpaque(false);
        label.setBackground(UIManager.getColor("Panel.background"));

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
        footerPanel.add(label, BorderLayout.WEST);
        footerPanel.add(helpButton, BorderLayout.EAST);
        // Recomputed, but gives the same platform answer as above.
        isSquareType = RuntimePlatform.isMac();
        if (isSquareType)
        {
            otherOptionsButton = new WmiButton(moreIcon);
        }
        else
        {
            otherOptionsButton = new JButton(moreIcon);
        }
        otherOptionsButton.setContentAreaFilled(false);
        otherOptionsButton.setMargin(new Insets(0, 0, 0, 0));
        otherOptionsButton.setToolTipText(WmiCloudResources.MOREBUTTON_TIP_VALUE);
        otherOptionsButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                displayOptionsDialog();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        // One row of five equal cells with 5 px gaps: upload, options, home, previous, next.
        buttonPanel.setLayout(new GridLayout(1, 5, 5, 0));
        buttonPanel.add(uploadButton);
        buttonPanel.add(otherOptionsButton);
        buttonPanel.add(topButton);
        buttonPanel.add(pageUpButton);
        buttonPanel.add(pageDownButton);
        
        JPanel southPanel = new JPanel();
        
        southPanel.setLayout(new BorderLayout(5, 5));
        
        southPanel.add(buttonPanel,BorderLayout.NORTH);
        southPanel.add(footerPanel, BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(searchPanel, BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
        add(southPanel,BorderLayout.SOUTH);
    }

    /**
     * Define and add key bindings.
     */
    protected void addKeyBindings()
    {
        // Uses the table's focused-component maps, so PageUp, PageDown and Home act only while the
        // table has focus. The actions call doClick, which sends them through the same listeners
        // as the buttons; a disabled button ignores doClick, so the keys also respect the paging
        // state.
        InputMap inputMap = table.getInputMap();
        ActionMap actionMap = table.getActionMap();
        KeyStroke pageUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
        KeyStroke pageDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
        KeyStroke home = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
        inputMap.put(pageUp, PAGE_UP);
        inputMap.put(pageDown, PAGE_DOWN);
        inputMap.put(home, HOME);
        AbstractAction pageUpAction = new AbstractAction()
        {

            public void actionPerformed(final ActionEvent event)
            {
                pageUpButton.doClick();
            }
        };
        AbstractAction pageDownAction = new AbstractAction()
        {

            public void actionPerformed(final ActionEvent event)
            {
                pageDownButton.doClick();
            }
        };
        AbstractAction homeAction = new AbstractAction()
        {

            public void actionPerformed(final ActionEvent event)
            {
                topButton.doClick();
            }
        };
        actionMap.put(PAGE_UP, pageUpAction);
        actionMap.put(PAGE_DOWN, pageDownAction);
        actionMap.put(HOME, homeAction);
    }

    /**
     * Each item is built once. Delete and verify read the selected message when clicked, run the
     * server call on a new thread, then reload that message's group without resetting the page.
     */
    protected void createPopupMenuActions()
    {
        deleteMenuItem = new JMenuItem(WmiCloudResources.DELETE_MENU_LABEL_VALUE);
        flagMenuItem = new JMenuItem(WmiCloudResources.FLAG_MENU_LABEL_VALUE);
        verifyMenuItem = new JMenuItem(WmiCloudResources.VERIFY_MENU_LABEL_VALUE);
        downloadMenuItem = new JMenuItem(WmiCloudResources.DOWNLOAD_MENU_LABEL_VALUE);
        translateMenuItem = new JMenuItem(WmiCloudResources.TRANSLATE_MENU_LABEL_VALUE);
        // define the actions
        downloadMenuItem.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                download();
            }
        });
        translateMenuItem.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                translate();
            }
        });
        deleteMenuItem.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                final Message message = getSelectedMessage();
                Runnable delete = new Runnable()
                {

                    public void run()
                    {
                        cloudWrapper.delete(message);
                        updateOnEDT(message.getGroup(), false);
                    }
                };
                Thread thread = new Thread(delete);
                thread.start();
            }
        });
        flagMenuItem.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                showFlagDialog();
            }
        });
        verifyMenuItem.addActionListener(new ActionListener()
        {

            public void actionPerformed(final ActionEvent event)
            {
                final Message message = getSelectedMessage();
                Runnable verify = new Runnable()
                {

                    public void run()
                    {
                        cloudWrapper.verify(message);
                        updateOnEDT(message.getGroup(), false);
                    }
                };
                Thread thread = new Thread(verify);
                thread.start();
            }
        });
    }

    /**
     * Selects the row under the pointer first, so the menu handlers' getSelectedMessage sees the
     * clicked message. A point below the last row gives no message and no menu. Download is always
     * offered; the other entries follow the is*Enabled checks.
     */
    protected void buildPopupMenu(final MouseEvent event)
    {
        int row = table.rowAtPoint(event.getPoint());
        table.changeSelection(row, 0, false, false);
        Message message = getSelectedMessage(row);
        if (message != null)
        {
            JPopupMenu popup = new JPopupMenu();
            popup.add(downloadMenuItem);
            if (isTranslateEnabled(message))
            {
                popup.add(translateMenuItem);
            }
            if (isDeleteEnabled(message))
            {
                popup.add(deleteMenuItem);
            }
            if (isFlagEnabled(message))
            {
                popup.add(flagMenuItem);
            }
            if (isVerifyEnabled(message))
            {
                // The verify label depends on this message's flag reason, so it is set each time
                // before the item is shown.
                setVerifyText(message);
                popup.add(verifyMenuItem);
            }
            popup.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Appends the flag reason in quotes, for example a reason of spam gives the base label
     * followed by "spam" in quotes. A null reason, or the literal text null, leaves the plain
     * label.
     */
    protected void setVerifyText(final Message message)
    {
        String text = WmiCloudResources.VERIFY_MENU_LABEL_VALUE;
        String reason = message.getFlagReason();
        if ((reason != null) && (!reason.equals("null")))
        {
            text = text + " \"" + reason + "\"";
        }
        verifyMenuItem.setText(text);
    }

    /**
     * Does nothing in this class; the constructor calls it after the UI exists and before the
     * timers start.
     */
    protected void tryAutoLogin()
    {
        // NOP
    }

    /**
     * Runs on a new thread because it asks the server. The returned array holds the user delay at
     * index 0 and the guest delay at index 1. On IOException the current values stay. Each value
     * that changed triggers a timer update, so the live timer picks up the new delay.
     */
    protected void updatePollIntervals()
    {
        Runnable pollIntervals = new Runnable()
        {

            public void run()
            {
                if (cloud != null)
                {
                    long newUserPoll = userPoll;
                    long newGuestPoll = guestPoll;
                    try
                    {
                        long[] pollIntervals = cloud.getPollIntervals();
                        newUserPoll = pollIntervals[0];
                        newGuestPoll = pollIntervals[1];
                    }
                    catch (IOException e)
                    {
                        // OK as default values are used
                    }
                    if (newUserPoll != userPoll)
                    {
                        userPoll = newUserPoll;
                        updateTimerOnEDT();
                    }

                    if (newGuestPoll != guestPoll)
                    {
                        guestPoll = newGuestPoll;
                        updateTimerOnEDT();
                    }
                }
            }
        };
        Thread thread = new Thread(pollIntervals);
        thread.start();
    }

    /**
     * The outer null check avoids posting work after disconnect. The inner check repeats it on the
     * event thread because disconnect may clear the timer in between. setDelay affects the
     * following ticks.
     */
    protected void updateTimerOnEDT()
    {
        if (timer != null)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                if (timer != null)
                {
                    if (isLoggedIn())
                    {
                        timer.setDelay((int)userPoll);
                    }
                    else
                    {
                        timer.setDelay((int)guestPoll);
                    }
                }
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {

                    public void run()
                    {
                        updateTimerOnEDT();
                    }
                });
            }
        }
    }

    protected void displayUploadDialog()
    {
        WmiUploadDialog dialog = new WmiUploadDialog(this, frame, true);
        dialog.setVisible(true);
    }

    /**
     * WmiGroupInfo is built from the wrapper on a worker thread, and only the dialog is created on
     * the event thread.
     */
    protected void displayOptionsDialog()
    {
        Runnable getGroupInfo = new Runnable()
        {

            public void run()
            {
                final WmiGroupInfo groupInfo = new WmiGroupInfo(cloudWrapper);
                SwingUtilities.invokeLater(new Runnable()
                {

                    public void run()
                    {
                        displayOptionsDialog(groupInfo);
                    }
                });
            }
        };
        Thread thread = new Thread(getGroupInfo);
        thread.start();

    }

    protected void displayOptionsDialog(final WmiGroupInfo groupInfo)
    {
        assert SwingUtilities.isEventDispatchThread();
        WmiCollaborationOptionsDialog dialog = new WmiCollaborationOptionsDialog(frame, this, cloudWrapper, groupInfo);
        dialog.setVisible(true);

    }

    /**
     * Synchronized with previousAction and getListAndUpdateTable on this panel. It advances start
     * by 10 before the Navigator thread runs, for example 0 to 10 and then 20. Page down stays
     * disabled until the results come back. The search text and flag are read here because
     * isSearchText must run on the event thread.
     */
    protected synchronized void nextAction()
    {
        assert SwingUtilities.isEventDispatchThread();

        start += MESSAGES_PER_CALL - 1;
        pageDownButton.setEnabled(false);
        String text = searchPanel.getSearchField().getText();
        boolean isSearch = isSearchText();
        WmiLongRunner.Navigator runnable = new WmiLongRunner.Navigator(this, cloudWrapper, getSelectedGroup(), isSearch, text);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Moves back 10 only when start is at least 10, for example 10 to 0. A smaller start leaves
     * everything unchanged, with no request.
     */
    protected synchronized void previousAction()
    {

        assert SwingUtilities.isEventDispatchThread();

        if (start >= (MESSAGES_PER_CALL - 1))
        {
            start -= MESSAGES_PER_CALL - 1;
            pageUpButton.setEnabled(false);
            boolean isSearch = isSearchText();
            String text = searchPanel.getSearchField().getText();
            WmiLongRunner.Navigator runnable = new WmiLongRunner.Navigator(this, cloudWrapper, getSelectedGroup(), isSearch, text);
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Must run off the event thread. With a search it returns the search panel's page for the
     * group; otherwise it asks for 11 messages from the current start. start is read here without
     * the panel lock.
     */
    protected List<Message> getRequestedList(final String group, final boolean isSearch, final String searchText)
    {
        assert !SwingUtilities.isEventDispatchThread();
        List<Message> messages = new ArrayList<Message>();
        if (isSearch)
        {
            messages = searchPanel.getPageOfSearchResults(group, isSearch, searchText);
        }
        else
        {
            messages = cloudWrapper.getList(group, MESSAGES_PER_CALL, start);
        }
        return messages;
    }

    /**
     * Empty in this class; the constructor passes it to Cloud.
     */
    protected String getClientId()
    {
        return "";
    }

    /**
     * Keeps the current page and search text. It does nothing once disconnected.
     */
    public void refresh()
    {
        if (cloud != null)
        {
            updateOnEDT(getSelectedGroup(), false);
        }
    }

    public void updateOnEDT(final String group, final boolean resetIndex)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            getListAndUpdateTable(group, resetIndex);
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    getListAndUpdateTable(group, resetIndex);
                }
            });
        }
    }

    /**
     * If the requested group differs from the combo, the combo is switched to it, for example
     * after deleting a message from another group. A reset sets the watermark before the check
     * below, so a reset always takes the plain list path. Without a reset, an active search reruns
     * the search and otherwise an Updater thread loads the list.
     */
    synchronized public void getListAndUpdateTable(final String group, final boolean resetIndex)
    {
        assert SwingUtilities.isEventDispatchThread();

        String currentGroup = searchPanel.getSelectedGroup();
        if (!currentGroup.equals(group))
        {
            searchPanel.filterCombo.setSelectedItem(group);
        }

        if (resetIndex)
        {
            start = 0;
            clearSearchField();
            pageUpButton.setEnabled(false);
        }

        if (isSearchText())
        {
            searchPanel.searchAndDisplayResults(group);
        }
        else
        {
            WmiLongRunner.Updater runnable = new WmiLongRunner.Updater(this, cloudWrapper, group);
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * A null list changes nothing, so buttons disabled by a pending request stay disabled.
     * Otherwise it loads the rows, notifies an AbstractTableModel so the view repaints, and
     * re-enables paging, Home and the search panel.
     */
    protected void updateTableOnEDT(final List<Message> messages)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            if (messages != null)
            {
                table.setData(messages.iterator());
                TableModel model = table.getModel();
                if (model instanceof AbstractTableModel)
                {
                    ((AbstractTableModel)model).fireTableDataChanged();
                }
                enableNavigationButtons(messages);
                topButton.setEnabled(true);
                searchPanel.setEnabled(true);
            }
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTableOnEDT(messages);
                }
            });
        }
    }

    /**
     * Previous is enabled exactly when start is not 0; Next follows isNextEnabled.
     */
    protected void enableNavigationButtons(final List<Message> messages)
    {
        pageDownButton.setEnabled(isNextEnabled(messages));
        if (start == 0)
        {
            pageUpButton.setEnabled(false);
        }
        else
        {
            pageUpButton.setEnabled(true);
        }
    }

    /**
     * In list mode, only a full 11-message reply enables Next: 11 returned gives true, while 10 or
     * 3 give false. In search mode, a page of 10 or more is checked against the total results. For
     * example, 25 results at start 10 gives 25 > 20 and Next is enabled; at start 20, 25 <= 30
     * disables it. If the total is unknown (null), Next stays enabled.
     */
    protected boolean isNextEnabled(final List<Message> messages)
    {
        boolean isEnabled = true;
        if (messages == null)
        {
            isEnabled = false;
        }
        else if (messages.isEmpty())
        {
            isEnabled = false;
        }
        else if (messages.size() < (MESSAGES_PER_CALL - 1))
        {
            isEnabled = false;
        }
        else if ((messages.size() == (MESSAGES_PER_CALL - 1)) && (messages.size() < MESSAGES_PER_CALL) && !isSearchText())
        {
            isEnabled = false;
        }
        else if (isSearchText())
        {
            List<Message> searchResults = searchPanel.getAllSearchResults();
            if ((searchResults != null) && (searchResults.size() <= (start + (MESSAGES_PER_CALL - 1))))
            {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * Requires login, then the message's author, the owner of the selected group, or the admin
     * user.
     */
    protected boolean isDeleteEnabled(final Message message)
    {
        boolean result = false;
        if (isLoggedIn())
        {
            if (message != null)
            {
                if (message.getAuthorId().equals(userId))
                {
                    result = true;
                }
                else if (isGroupOwner(message))
                {
                    result = true;
                }
                else if (isAdmin(message))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Enabled unless the message language equals the locale language. A null language never
     * matches, so Translate stays enabled.
     */
    protected boolean isTranslateEnabled(final Message message)
    {
        boolean result = true;
        if (message != null)
        {
            String messageLanguage = message.getLang();
            if (language.equals(messageLanguage))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only messages already marked inappropriate can be verified, and only by the selected group's
     * owner or the admin user.
     */
    protected boolean isVerifyEnabled(final Message message)
    {
        boolean result = false;
        if (isLoggedIn())
        {
            if (message != null)
            {
                if (message.getInappropriate())
                {
                    if (isGroupOwner(message))
                    {
                        result = true;
                    }
                    else if (isAdmin(message))
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Ownership comes from the selected group's name ending with the user id; the message argument
     * is not consulted.
     */
    protected boolean isGroupOwner(final Message message)
    {
        boolean result = false;
        String group = getSelectedGroup();
        // want the ownerId at the end of the group
        if (group != null)
        {
            if (group.endsWith(userId))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only for the account literally named admin; the message is ignored.
     */
    protected boolean isAdmin(final Message message)
    {
        boolean result = false;
        if (user.equals("admin"))
        {
            result = true;
        }
        return result;
    }

    /**
     * Each failing rule forces false: logged out, own message, already verified, or already marked
     * inappropriate. A logged-in user with no message gets true.
     */
    protected boolean isFlagEnabled(final Message message)
    {
        boolean result = true;
        if (!isLoggedIn())
        {
            result = false;
        }
        if (message != null)
        {
            if (message.getAuthorId().equals(userId))
            {
                result = false;
            }
            if (message.getVerified())
            {
                result = false;
            }
            if (message.getInappropriate())
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Needs a selected message that isFileOpen does not report, which is never in this class. The
     * runnable gets the dialog before the thread starts, and the dialog is shown before the
     * download begins.
     */
    protected void download()
    {
        Message message = getSelectedMessage();
        if ((message != null) && (!isFileOpen(message)))
        {
            WmiLongRunner.Downloader runnable = new WmiLongRunner.Downloader(this, cloudWrapper, message);
            Thread thread = new Thread(runnable);
            WmiProgressIndicator dialog = new WmiProgressIndicator(frame, thread, WmiCloudResources.DOWNLOAD_MESSAGE_VALUE, WmiCloudResources.DOWNLOAD_TITLE_VALUE);
            runnable.setDialog(dialog);
            dialog.setVisible(true);
            thread.start();
        }
    }

    /**
     * Message and row are captured on the event thread. The worker translates, then writes the
     * message back into that row on the event thread so the table redraws it.
     */
    protected void translate()
    {
        assert SwingUtilities.isEventDispatchThread();
        final Message message = getSelectedMessage();
        final int row = table.getSelectedRow();
        Runnable translate = new Runnable()
        {

            public void run()
            {
                cloudWrapper.translate(message, language, row);
                SwingUtilities.invokeLater(new Runnable()
                {

                    public void run()
                    {
                        table.setValueAt(message, row, 0);
                    }
                });
            }
        };
        Thread thread = new Thread(translate);
        thread.start();
    }

    /**
     * Always false here, so download never blocks on an open file.
     */
    protected boolean isFileOpen(final Message message)
    {
        return false;
    }

    /**
     * Builds the progress text from the upload message and the target group, then starts the
     * Uploader the same way download starts its Downloader.
     */
    public void submit(final Message message, final String doc)
    {
        String verbiage = WmiCloudResources.UPLOAD_MESSAGE_VALUE + " " + message.getGroup();
        WmiLongRunner.Uploader runnable = new WmiLongRunner.Uploader(this, cloudWrapper, message, doc);
        Thread thread = new Thread(runnable);
        WmiProgressIndicator dialog = new WmiProgressIndicator(frame, thread, verbiage, WmiCloudResources.UPLOAD_TITLE_VALUE);
        runnable.setDialog(dialog);
        dialog.setVisible(true);
        thread.start();
    }

    public boolean isPermittedToQuitGroup(final String group)
    {
        boolean result = true;
        if (group != null)
        {
            if (((group.indexOf("@admin")) != -1) || (group.endsWith(userId)))
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Must run off the event thread because it asks the wrapper. It is false when logged out, and
     * true only for a non-empty pending list.
     */
    protected boolean isPendingMembers()
    {
        assert !SwingUtilities.isEventDispatchThread();
        boolean result = false;
        if (isLoggedIn())
        {
            List<String> pending = cloudWrapper.getMyGroupPending();
            if ((pending != null) && (!pending.isEmpty()))
            {
                result = true;
            }
        }
        return result;
    }

    public void showFlagDialog()
    {
        Message message = getSelectedMessage();
        if (message != null)
        {
            WmiFlag flag = new WmiFlag(this, frame, cloudWrapper, message);
            flag.setVisible(true);
        }
    }

    public String getSelectedGroup()
    {
        return searchPanel.getSelectedGroup();
    }

    protected Message getSelectedMessage()
    {
        int row = table.getSelectedRow();
        return getSelectedMessage(row);
    }

    /**
     * A row of -1 means no selection and gives null, as does a first cell that is not a Message.
     */
    protected Message getSelectedMessage(final int row)
    {
        Message message = null;
        if (row > -1)
        {
            TableModel model = table.getModel();
            Object value = model.getValueAt(row, 0);
            if (value instanceof Message)
            {
                message = (Message)value;
            }
        }
        return message;
    }

    /**
     * Putting the watermark back is what makes isSearchText report no search.
     */
    public void clearSearchField()
    {
        setWatermark(searchPanel.getSearchField(), WmiCloudResources.SEARCH_WATERMARK_VALUE);

    }

    /**
     * The watermark is recognised by its gray foreground, not by its text. Gray text therefore
     * never counts, and black text counts only if something is left after trimming; a field
     * holding only spaces gives false.
     */
    protected boolean isSearchText()
    {
        assert SwingUtilities.isEventDispatchThread();
        boolean result = false;
        if (!searchPanel.getSearchField().getForeground().equals(WATERMARK_COLOR))
        {
            String text = searchPanel.getSearchField().getText();
            if ((text != null) && (text.trim().length() > 0))
            {
                result = true;
            }
        }
        return result;
    }

    protected boolean openFile(final String path, final Message message)
    {
        return true;
    }

    /**
     * Restores the watermark only when the user left the field blank or only spaces.
     */
    protected void resetWatermark(final JTextField textField, final String watermark)
    {
        if (textField.getText().trim().length() == 0)
        {
            setWatermark(textField, watermark);
        }
    }

    protected void setWatermark(final JTextField textField, final String watermark)
    {
        textField.setForeground(WATERMARK_COLOR);
        textField.setText(watermark);
    }

    /**
     * Clears only watermark text, so text the user typed survives regaining focus.
     */
    protected void clearWatermark(final JTextField textField)
    {
        if (textField.getForeground().equals(WATERMARK_COLOR))
        {
            textField.setForeground(Color.black);
            textField.setText("");
        }
    }

    /**
     * Shows the watermark now, clears it when the field gains focus, and puts it back on focus
     * loss if the field was left empty.
     */
    protected void initializeWatermark(final JTextField textField, final String watermark)
    {
        final JTextField field = textField;
        final String watermarkText = watermark;
        setWatermark(field, watermarkText);
        field.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent event)
            {
                clearWatermark(field);
            }

            public void focusLost(FocusEvent event)
            {
                resetWatermark(field, watermarkText);
            }
        });
    }

    public void dragEnter(DropTargetDragEvent event)
    {
        // NOP
    }

    public void dragExit(DropTargetEvent event)
    {
        // NOP
    }

    public void dragOver(DropTargetDragEvent event)
    {
        // NOP
    }

    /**
     * Opens the upload dialog without accepting the drop or reading its data.
     */
    public void drop(DropTargetDropEvent event)
    {
        displayUploadDialog();
    }

    public void dropActionChanged(DropTargetDragEvent event)
    {
        // NOP
    }

    /**
     * Does nothing in this class; logout calls it with empty values.
     */
    protected void writeToIni(String name, String pwd, char[] token)
    {
        // NOP
    }

    protected void rememberAccountIndex(final int index)
    {
        // NOP
    }

    protected int getPreviousAccountIndex()
    {
        return 0;
    }

    /**
     * True only when all three values are non-null and non-empty.
     */
    protected boolean hasAccountInfo(String email, String pwd, String token)
    {
        boolean result = false;
        if ((email != null) && (pwd != null) && (token != null) && (email.length() > 0) && (pwd.length() > 0) && (token.length() > 0))
        {
            result = true;
        }
        return result;
    }

    /**
     * Re-posts itself to the event thread, so it can be called from worker threads.
     */
    protected void showInformation(final String title, final String message)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            WmiMessageDialog dialog = new WmiMessageDialog(""); //$NON-NLS-1$
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setMessageType(WmiMessageDialog.MESSAGE_INFORMATION);
            dialog.show();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    showInformation(title, message);
                }
            });
        }
    }

    protected String getUserName()
    {
        return user;
    }

    /**
     * Fixed server address handed to Cloud in the constructor.
     */
    protected String getHost()
    {
        return "https://collab-server.example";
    }

    /**
     * Checks both press and release because platforms differ on which mouse event is the popup
     * trigger. A double-click downloads the selected message.
     */
    protected class TableMouseAdapter extends MouseAdapter
    {

        public void mousePressed(final MouseEvent event)
        {
            if (WmiMouseInputAdapter.isPopupTrigger(event))
            {
                buildPopupMenu(event);
            }
        }

        public void mouseReleased(final MouseEvent event)
        {
            if (WmiMouseInputAdapter.isPopupTrigger(event))
            {
                buildPopupMenu(event);
            }
        }

        public void mouseClicked(final MouseEvent event)
        {
            if (event.getClickCount() == 2)
            {
                download();
            }
        }
    }

    /**
     * Runs every thirty minutes on the event thread. It restarts the interval fetch, then fetches
     * groups and pending members on a new thread and rebuilds the interface without resetting the
     * page.
     */
    protected class UpdatePollIntervals implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            updatePollIntervals();
            Runnable getGroups = new Runnable()
            {

                public void run()
                {
                    final List<String> groups = cloudWrapper.getGroups();
                    final boolean isPendingMembers = isPendingMembers();
                    updateInterfaceOnEDT(groups, isPendingMembers, false);
                }
            };
            Thread thread = new Thread(getGroups);
            thread.start();
        }
    }
}
