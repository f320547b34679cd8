/*
 * Lets an author outline polygon regions on an image, mark one as correct, and submit them. init
 * parses the locale, starts run on a separate thread to load the image, builds a toolbar, and
 * places a CICImageCanvas given the regions and answer read from parameters. The buttons and the
 * N, S and D keys both call the canvas's addRegion, selectActiveRegion and deleteActiveRegion.
 * doneButtonAction reads the regions and the chosen answer back from the canvas, encodes them as a
 * dbEdit.AddClickableImage request, and loads that request in the current page.
 */
package applets.clickableImage;

import applets.MessageUtilities;
import applets.util.URLEncoder;
import applets.util.WarningDialog;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

/**
 * This applet lets an author define the clickable regions of an image
 * and mark which one is the correct answer.
 */
@SuppressWarnings({ "deprecation", "rawtypes" })
public class ClickableImageCreator extends Applet implements Runnable, ActionListener 
{
	// Parameter name whose value is copied unchanged into the submit URL.
	static final String TEST_KEY = "clickable.image.response";
	Image image;
	private JButton undoButton;
	private JButton showAll;
	private JButton newButton;
	private JButton deleteButton;
	private JButton selectButton;
	private Panel topBar;
	private CICImageCanvas imageArea;
	String loadingStatus;
	boolean gotImage = false;
	private Frame holderFrame;
	Locale mtaLocale = new Locale("en","US");

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) 
	{
		if (event.getSource() == newButton)
			imageArea.addRegion();
		else if (event.getSource() == deleteButton)
			imageArea.deleteActiveRegion();
		else if (event.getSource() == selectButton)
			imageArea.selectActiveRegion();
	}

	// When the tail is not absolute, falls back to the directory of the code base. The query is
	// cut first and then the last path segment, so ".../a/b/c?q=1" becomes ".../a/b/" before the
	// tail is appended.
	private URL completeURL(String tail) throws MalformedURLException {
		try {
			return new URL(URLEncoder.encode(tail));
		}
		catch (MalformedURLException e) {
			String urlBase = getCodeBase().toString();
			int c = urlBase.indexOf('?');
			if (c >= 0) 
				urlBase = urlBase.substring(0, c);
			c = urlBase.lastIndexOf('/');
			if (c >= 0) 
				urlBase = urlBase.substring(0, c + 1);
			return new URL(URLEncoder.encode(urlBase + tail));
		}
	}

	@Override
	public void destroy() {
		holderFrame.dispose();
		holderFrame = null;
	}

	private void dialog(Exception e) {
		showStatus(loadingStatus = 
			MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ErrorLoadingImage"));
		System.out.println("Exception: " + e.toString());
		e.printStackTrace();
		popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.ErrorLoadingImage.Part1") 
				+ "\n\n"
				+ "   "
				+ getParameter("imageURL")
				+ "\n\n"
				+ MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.ErrorLoadingImage.Part2")
		);
	}

	// correct is one-based, so a getCorrect result of -1 gives 0, which is rejected, as is any
	// index past the last region.
	public void doneButtonAction() {
		Vector regions = imageArea.getRegions();
		int correct = imageArea.getCorrect() + 1;
		if (correct < 1 || correct > regions.size())
			popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.MustDesignateCorrectRegion"));
		else {
			try {
				String urlStr = "dbEdit.AddClickableImage?actionID=accept";
				urlStr += "&" + TEST_KEY + '='
					+ getParameter(TEST_KEY);
				// Skipped regions before the correct one shift its number down.
				int answer = correct;
				for (int i=0; i<correct-1; i++)
					if (((Vector)regions.elementAt(i)).size() <= 3)
						answer--;
				urlStr += "&answer=" + answer
					+ "&imageURL=" + getParameter("imageURL")
					+ "&width=" + image.getWidth(this)
					+ "&height=" + image.getHeight(this);
					
					int n=1;
					// Kept regions are renumbered from 1 without gaps, and each is written as x,y
					// pairs with a trailing comma, for example region.1=10,10,50,10,50,40,.
					for (int i=0; i<regions.size(); i++) {
						Vector v = (Vector)regions.elementAt(i);
						if (v.size() > 3) {
							urlStr += "&region." + n + "=";
							// The last element is left out because in vectors built by
							// getRegionsFromParameters it repeats the first point.
							for (int j=0; j<v.size()-1; j++) {
								Point p = (Point)v.elementAt(j);
								urlStr += p.x + "," + p.y + ",";
							}
							n++;
						}
					}
					urlStr += "&numberOfRegions=" + (n-1);
				// The current time makes each submitted URL differ from the previous one.
				urlStr += "&forceReload=" + System.currentTimeMillis();
				// n ends one past the number of kept regions, so n>2 means at least two were kept;
				// otherwise a popup asks for more.
				if (n>2)
					getAppletContext().showDocument(
						completeURL(urlStr),
						"_self");
				else
					popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.NeedAtLeastTwoRegions"));
			}
			catch (Exception e) {
				// Any failure while building or opening the URL only sets a failure status, and
				// the page stays as it is.
				e.printStackTrace();
				showStatus(loadingStatus = 
					MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.QuestionUpdateFailed"));
			}
		}
	}

	private int getAnswerFromParameters() {
		try {
			// A missing or non-numeric answer parameter makes parseInt throw, which gives -1.
			return Integer.parseInt(getParameter("answer"));
		}
		catch (Exception e) {
			return -1;
		}
	}

	// Each region.N parameter becomes a vector of points closed by appending its first point
	// again, so three points give a vector of size 4. With no region parameters, one empty vector
	// is returned so the canvas still gets one region.
	private Vector<Vector<Point>> getRegionsFromParameters() {
		Vector<Vector<Point>> regions = new Vector<Vector<Point>>();
		String region;
		for (int i=1; (region = getParameter("region." + i)) != null; i++) {
			StringTokenizer stz = new StringTokenizer(region, ",\n\t ");
			int numPoints = stz.countTokens() / 2;
			Vector<Point> v = new Vector<Point>();
			for (int j = 0; j < numPoints; j++)
				v.addElement(
					new Point(
						Integer.parseInt(stz.nextToken()),
						Integer.parseInt(stz.nextToken())));
			v.addElement(v.elementAt(0));
			regions.addElement(v);
		}
		if (regions.size() == 0)
			regions.addElement(new Vector<Point>());
		return regions;
	}

	@Override
	public void init() 
	{
		String loc[];
		// Get the Locale
		try {
			loc = getParameter("mtalocale").split("_");
		}
		catch(Exception e) {
			loc = "en_US".split("_");
		}
		if(loc.length == 1) {
			mtaLocale = new Locale(loc[0]);
		}
		else if(loc.length == 2) {
			mtaLocale = new Locale(loc[0],loc[1]);
		}
		else if(loc.length == 3) {
			mtaLocale = new Locale(loc[0],loc[1],loc[2]);
		}
		holderFrame = new Frame();

		showStatus(
				loadingStatus = MessageUtilities.getMessage(mtaLocale, 
						"ClickableImageCreator.LoadingStatus.LoadingImage"));
		
		// The loader starts before the canvas is created, which is why run repaints imageArea only
		// if it is no longer null.
		Thread loader = new Thread(this);
		loader.start();
		setBackground(Color.white);
		setForeground(Color.black);
		setFont(new Font("Helvetica", Font.PLAIN, 12));
		this.setLayout(new BorderLayout());
        topBar = new Panel();
        topBar.setBackground(Color.white);
        topBar.add(newButton = new JButton(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Button.NewRegion.Label")));
        topBar.add(selectButton = new JButton(MessageUtilities.getMessage(mtaLocale,"ClickableImageCreator.Button.SetCorrect.Label")));
        topBar.add(deleteButton = new JButton(MessageUtilities.getMessage(mtaLocale,"ClickableImageCreator.Button.Delete.Label")));
        newButton.addActionListener(this);
        selectButton.addActionListener(this);
        deleteButton.addActionListener(this);
        // A focused Swing button would take the N, S and D keys away from keyDown.
        newButton.setFocusable(false);
        selectButton.setFocusable(false);
        deleteButton.setFocusable(false);
        add("North", topBar);
		imageArea = 
			new CICImageCanvas(
				getRegionsFromParameters(),
				getAnswerFromParameters(),
				this);
		add("Center", imageArea);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#keyDown(java.awt.Event, int)
	 */
	public boolean keyDown(Event event, int key) {
		// Uses the AWT 1.0 key event model; any other key falls through to the default handling.
		switch(key) {
			case 'N' : 
			case 'n' :
				imageArea.addRegion(); 
				return true;
			case 'S' :
			case 's' :
				imageArea.selectActiveRegion(); 
				return true;
			case 'D' :
			case 'd' :
				imageArea.deleteActiveRegion(); 
				return true;
		}
		return super.keyDown(event, key);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#mouseEnter(java.awt.Event, int, int)
	 */
	public boolean mouseEnter(Event event, int x, int y) {
		showStatus(loadingStatus);
		return true;
	}

	private void popup(String message) {
		new WarningDialog(
				holderFrame,
				message, mtaLocale
		).setVisible(true);
	}

	/**
	 * getImage blindly does this in the background with no
	 * notification when it's done. So I just start it and then wait
	 * for it to be loaded.
	 */
	public void run() {
		try {
			image = getImage(completeURL(getParameter("imageURL")));
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(image, 0);
			// Blinks the loading message once a second for as long as the MediaTracker reports
			// LOADING.
			while (tracker.statusID(0, true) == MediaTracker.LOADING) {
				showStatus(
					MessageUtilities.getMessage(mtaLocale,"ClickableImageCreator.LoadingStatus.LoadingImage"));
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) { }
				showStatus("");
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) { }
			}
			if (tracker.isErrorID(0))
				throw new Exception(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ErrorLoadingImage"));
			gotImage = true;
			showStatus(
				loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ImageLoaded"));
			// The copy has exactly the image's size, with white behind any transparent pixels, so
			// the width and height sent by doneButtonAction are those of the image.
			Image tempImage = createImage(image.getWidth(this), image.getHeight(this));
			tempImage.getGraphics().drawImage(image,0,0,Color.white,this);
			image = tempImage;
			if (imageArea != null)
				imageArea.repaint();
		} catch (Exception e) { dialog(e); }
	}
}
