package com.tallezo.mathdoc.components;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Represents a simple window with a scrolling JTextArea to which all output to
 * Systems.out and System.err are sent.
 */

public class WmiJavaConsole extends JFrame
{

	// Static Members
	private static WmiJavaConsole instance = null; // the single instance of
													// this class we will ever
													// need.

	// Instance Variables

	private PrintStream oldOut = null;

	private PrintStream oldErr = null;

	private PrintStream ps = null;

	private WmiJavaConsoleWindowStream jcwStream = null;

	// Public static factory method
	/**
	 * public static factory method - creates the shared console on first use
	 * and shows it
	 */
	public static void createWmiJavaConsole()
	{
		// Lazily creates the shared console. The public constructors can still create other
		// instances.
		if (WmiJavaConsole.instance == null)
		{
			WmiJavaConsole.instance = new WmiJavaConsole();
		}
		WmiJavaConsole.instance.setVisible(true);
		return;
	}

	// Constructors

	/**
	 * Creates a new WmiJavaConsole object.
	 */
	public WmiJavaConsole()
	{
		super();
		init();

	}

	/**
	 * Creates a new WmiJavaConsole object.
	 * 
	 * @param gc
	 *            GraphicsConfiguration
	 */
	public WmiJavaConsole(GraphicsConfiguration gc)
	{
		super(gc);
		init();
	}

	/**
	 * Creates a new WmiJavaConsole object.
	 * 
	 * @param title
	 *            String
	 */
	public WmiJavaConsole(final String title)
	{
		super(title);
		init();
	}

	/**
	 * Creates a new WmiJavaConsole object.
	 * 
	 * @param title
	 *            String
	 * @param gc
	 *            GraphicsConfiguration
	 */
	public WmiJavaConsole(final String title, final GraphicsConfiguration gc)
	{
		super(title, gc);
		init();
	}

	// Helpers
	/**
	 * Initialize the components of the dialog. This currently consists of a JTextArea in 
	 * a JScrollPane
	 */
	private void init()
	{
		// Disposing on close fires windowClosed, which restores the original streams.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		final JTextArea textPane = new JTextArea();
		final JScrollPane scrollpane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		final Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(scrollpane, BorderLayout.CENTER);
		setSize(640, 480);
		setTitle("Console");
		jcwStream = new WmiJavaConsoleWindowStream(textPane);
		// Autoflush makes println flush, so output reaches the text area line by line.
		ps = new PrintStream(jcwStream, true);
		addWindowListener(new WmiJavaConsoleWindowListener());
	}

	/**
	 * Terminates the Console by sending output to the JVM's default consoles
	 * and closing the stream.
	 */
	private void terminateJavaConsole()
	{
		// A stream is restored only if it still points at this console, so a stream someone else
		// installed since is left alone.
		if (System.out == ps)
		{
			System.setOut(oldOut);
		}
		if (System.err == ps)
		{
			System.setErr(oldErr);
		}
		ps.close();
	}

	// Overriden Methods
	/**
	 * overridden from Object. Closes streams if we are still listening to
	 * output from System.out and System.err
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			// Also restores the streams if the frame is collected without a windowClosed event.
			terminateJavaConsole();
		}
		finally
		{
			super.finalize();
		}
	}

	// Inner Classes
	/**
	 * An OutputStream that buffers output and appends it to the console's
	 * JTextArea on flush so that we redirect our console messages
	 */
	private class WmiJavaConsoleWindowStream extends OutputStream
	{

		private StringBuffer buffy = new StringBuffer();

		private JTextArea textArea = null;

		/**
		 * Creates a WmiJavaConsoleWindowStream that flushes buffered data to
		 * the given JTextArea
		 * 
		 * @param textArea
		 *            A java.swing.JTextArea to flush buffered data out to
		 */
		public WmiJavaConsoleWindowStream(final JTextArea textArea)
		{
			this.textArea = textArea;
		}

		/**
		 * Writes a the given int cast to a char
		 * 
		 * @param b
		 *            command that during runtime will be cast to a char and
		 *            buffered until flush() is called
		 * @throws java.io.IOException
		 *             if there is an error writing to the stream
		 */
		public void write(final int b) throws IOException
		{
			// Each byte is buffered as one char until flush.
			buffy.append((char) (b & 0xFF));
		}

		public void flush() throws IOException
		{
			super.flush();
			// The buffer is swapped before deferring, so the Runnable appends exactly the text
			// flushed now, on the event thread.
			final String text = new String(buffy.toString().getBytes("ISO-8859-1"));
			buffy = new StringBuffer();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					textArea.append(text);
					// Any flushed output re-shows the console if it was hidden.
					if (!WmiJavaConsole.this.isVisible())
					{
						WmiJavaConsole.this.setVisible(true);
					}
				}
			});
		}
	}

	private class WmiJavaConsoleWindowListener extends WindowAdapter
	{
		public void windowOpened(final WindowEvent e)
		{
			// Printed before redirection, so it goes to the previous System.out.
			System.out.println("Alternate Console Activated.");
			// Originals are saved only when the window opens; closing before then leaves them
			// null.
			WmiJavaConsole.this.oldErr = System.err;
			WmiJavaConsole.this.oldOut = System.out;
			ps = new PrintStream(jcwStream, true);
			System.setOut(ps);
			System.setErr(ps);
		}

		public void windowClosed(final WindowEvent e)
		{
			WmiJavaConsole.this.terminateJavaConsole();
			// Printed after restoring, so it goes to the original System.out.
			System.out.println("Alternate Console Deactivated.");
		}
	}
}
