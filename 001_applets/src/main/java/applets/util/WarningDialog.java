package applets.util;

import applets.MessageUtilities;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

/**
 * A warning window: the message, on as many lines as it holds, and an OK button that closes it.
 * Its title and button are in the given locale. It is not modal, so showing it does not hold up
 * the code that shows it (the timer keeps counting while its warning is open).
 */
public class WarningDialog extends Dialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	public WarningDialog(Frame parent, String message, Locale locale) {
		super(parent, MessageUtilities.getMessage(locale, "WarningDialog.Title"), false);
		setLayout(new BorderLayout());
		add("Center", new MultiLineLabel(message));
		Panel buttons = new Panel();
		Button ok = new Button(MessageUtilities.getMessage(locale, "WarningDialog.OK"));
		ok.addActionListener(this);
		buttons.add(ok);
		add("South", buttons);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
