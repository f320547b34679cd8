/*
 * Counts down a number of seconds, read from the applet parameter remainingTime, and shows it as
 * hh:mm:ss in a right-hand label next to a localized caption. init sets the locale, labels and
 * layout, then starts a thread. That thread's run loop redraws the label, waits one second and
 * decrements the count. At exactly 300 seconds it shows a warning dialog and turns the digits dark
 * red; at 0 it shows an expiry dialog and stops. destroy sets the shared volatile flag that the
 * loop checks before each tick.
 */
package applets.proctoredTest;

import applets.MessageUtilities;
import applets.util.WarningDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.util.Formatter;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The Timer is a small applet that countdown a given amount
 * of remaining time. Upon reaching 5 minutes, it pops up 
 * a warning dialog indicating this. Similarly, when the amount
 * of remaining time becomes 0 seconds, it pops up a final dialog
 * that indicates that the time is now over.
 * 
 */
public class Timer extends JApplet implements Runnable {
	private static final long serialVersionUID = 845228335797500677L;
    /**
     * Kept when the mtalocale parameter cannot be read or splits into more than three parts.
     */
    Locale mtaLocale = new Locale("en","US");
    private long remainingTime;
    Frame holderFrame = new Frame();
    private String displayCountdown = "";
    private JLabel theLabel1 = new JLabel("",SwingConstants.RIGHT);
    private JLabel theLabel2 = new JLabel("",SwingConstants.RIGHT);
    /**
     * Written by destroy on the applet's thread and read by run on the countdown thread; volatile
     * makes the write visible to the loop.
     */
    private volatile boolean timeToDie;
    
    public void destroy() {
    	System.out.println("-- destroy() was called.");
    	timeToDie = true;
    	holderFrame.dispose();
    	holderFrame = null;
    }
	
    public void init() {
        String[] locale;
    	try {
        	locale = getParameter("mtalocale").split("_");
        } catch (Exception e) {
        	locale = "en_US".split("_");
        }
        if (locale.length == 1) {
        	mtaLocale = new Locale(locale[0]);
        } else if (locale.length == 2) {
        	mtaLocale = new Locale(locale[0],locale[1]);
        } else if (locale.length == 3) {
        	mtaLocale = new Locale(locale[0],locale[1],locale[2]);
        }
        
    	remainingTime = Long.parseLong(this.getParameter("remainingTime"));
		this.setBackground(Color.white);
		this.setForeground(new Color(0x1D, 0x36, 0x68));
		this.setLayout(new BorderLayout());
		this.setFont(new Font("SansSerif",Font.PLAIN,10));
		theLabel1.setOpaque(true);
		theLabel2.setOpaque(true);
		theLabel1.setBackground(Color.white);
		theLabel2.setBackground(Color.white);
		// A count that starts below 300 never equals 300 in the loop, so the warning colour is
		// applied here instead.
		if (remainingTime < 300) {
		    theLabel2.setForeground(new Color(0x77, 0, 0));
		}
        String displayCountdownLabel = MessageUtilities.getMessage(mtaLocale,"Common.RemainingTime.Label");
        theLabel1.setText(displayCountdownLabel);
		this.add(theLabel1,BorderLayout.CENTER);
		this.add(theLabel2,BorderLayout.EAST);
		timeToDie = false;
        Thread animThread = new Thread(this);
        animThread.start();
    }
    
    private int getSeconds(long time) {
    	// Example: 3725 seconds gives 3725 % 3600 = 125, then 125 % 60 = 5.
    	int secNum = (int) (time % 3600) % 60;
    	return secNum;
    }
    
    private int getMinutes(long time) {
    	// For 3725 seconds, 125 / 60 = 2, so the display reads 01:02:05.
    	int minNum = ((int)((time%3600))) / 60 ;
    	return minNum ;
    }
    
    private int getHours(long time) {
    	int hourNum = (int) (time / 3600 );
        return hourNum;
    }
    
    public void run() {
    	String fiveMinutesMessage = MessageUtilities.getMessage(mtaLocale,"Timer.FiveMinutesMessage");
    	String expiredMessage =  MessageUtilities.getMessage(mtaLocale,"Timer.ExpiredMessage");
        // Each pass displays the count, checks the thresholds, sleeps, then decrements, so
        // 00:00:00 is shown before the expiry dialog.
        while (!timeToDie) {
        	int hours = getHours(remainingTime);
        	int mins = getMinutes(remainingTime);
        	int secs = getSeconds(remainingTime);
        	Formatter formatter = new Formatter();
        	displayCountdown = formatter.format(" %1$02d:%2$02d:%3$02d", hours, mins, secs).toString();
		    theLabel2.setText(displayCountdown);
        	repaint();
		    // Tested with equality after the label update, so each dialog is raised on one tick
		    // only.
		    if (remainingTime == 300) {
	            new WarningDialog(holderFrame, fiveMinutesMessage, mtaLocale).setVisible(true);
			    theLabel2.setForeground(new Color(0x77, 0, 0));
		    } else if (remainingTime == 0) {
	            new WarningDialog(holderFrame, expiredMessage, mtaLocale).setVisible(true);
	            break;
		    }
		    try {
		        Thread.sleep(1000);
		    } catch (InterruptedException ie) {
		    	System.out.println("-- run() was interrupted.");
		        break;
		    }
		    remainingTime = remainingTime -1;
        }
        System.out.println("-- Exiting from run().");
    }
}
