/*
 * Shows an image with polygon regions read from applet parameters and records which region the
 * user picks by sending the click point to the server. init parses the locale, ids and regions and
 * starts run on a separate thread, which loads the image and then sets gotImage. The mouse
 * handlers do nothing until that flag is set. In select mode, mouseMove tracks the hovered region
 * and mouseUp makes it the active one and calls sendClick; in any other mode the first region is
 * shown as active. paint draws the image, then the hovered region, then the active region on top.
 */
package applets.clickableImage;

import applets.MessageUtilities;
import applets.util.URLEncoder;
import applets.util.WarningDialog;

import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClickableImageApplet extends Applet implements Runnable {
	private static final long serialVersionUID = 1L;
	Image image;
	Vector<Polygon> regions;
	/**
	 * activeRegion is the chosen region, drawn with a green edge; currentRegion is the one under
	 * the pointer, drawn with an orange edge. Either may be null, and the draw methods then draw
	 * nothing.
	 */
	Polygon activeRegion, currentRegion;
	boolean interact; //if true, then we let the user select
	/**
	 * Keeps the most recent status text so mouseEnter can show it again.
	 */
	String loadingStatus;
	boolean gotImage = false;
	/**
	 * Owner frame for the warning dialog; disposed in destroy.
	 */
	private Frame holderFrame;	
	private String baseURL = "";
	private String id;
	private String sessionId = "";
	
	Locale mtaLocale = new Locale("en","US");
	
	/**
	 * Tries the encoded tail as an absolute URL first. If that fails, it resolves the tail against
	 * the baseURL parameter, and if that also fails (for instance when the parameter is missing),
	 * against the page's document base.
	 */
	private URL completeURL(String tail) throws MalformedURLException {
		try {
			return new URL(URLEncoder.encode(tail));
		}
		catch (Exception e) {
			try {
				return new URL(new URL(getParameter("baseURL")), URLEncoder.encode(tail));
			}
			catch (Exception e2) {
				return new URL(getDocumentBase(), URLEncoder.encode(tail));
			}
		}
	}

	@Override
	public void destroy() {
		holderFrame.dispose();
	}

	public void dialog(Exception e) {
		// Stores the error status in loadingStatus so that mouseEnter keeps showing it after the
		// dialog.
		showStatus(loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.ErrorLoadingImage")); 
		System.out.println("Exception: " + e.toString());
		e.printStackTrace();
		new WarningDialog(
                holderFrame,
				MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingClickableImage.Error.Part1")
						+ "\n \n"
						+ "   "
						+ getParameter("imageURL")
						+ "\n \n"
						+ MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingClickableImage.Error.Part2"),
						mtaLocale
		).setVisible(true);
	}

	/**
	 * Use a half-transparent fill with an antialiased edge.
	 */
	public void drawActiveRegion(Graphics g, Polygon p) {
		if (p == null || p.npoints == 0)
			return;
		
		// Works on a copy of the context so the hints, stroke and colour do not carry over to the
		// caller's Graphics; the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setPaintMode();
		g2d.setColor(Color.green);
		g2d.setStroke(new BasicStroke(2));
		g2d.drawPolygon(p);
		// The fill has alpha 0.6, so the image stays partly visible under the dark overlay.
		g2d.setColor(new Color(0.1f, 0.1f, 0.1f, 0.6f));
		g2d.fillPolygon(p.xpoints, p.ypoints, p.npoints);
		g2d.dispose();
	}
	
	/**
	 * Use a half-transparent fill with an antialiased edge.
	 */
	public void drawPassiveRegion(Graphics g, Polygon p) {
		if (p == null || p.npoints == 0)
			return;
		
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setPaintMode(); 
		g2d.setColor(new Color(0.9f, 0.5f, 0.02f));
		g2d.setStroke(new BasicStroke(2));
		g2d.drawPolygon(p);
		g2d.setColor(new Color(0.6f, 0.6f, 0.6f, 0.6f));
		g2d.fillPolygon(p.xpoints, p.ypoints, p.npoints);
		g2d.dispose();
	}

	private void drawThickLine(
		Graphics g,
		int x1,
		int y1,
		int x2,
		int y2) {
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1+1, y1, x2+1, y2);
		g.drawLine(x1, y1+1, x2, y2+1);
	}
	
	/**
	 * Returns the first region, in parameter order, that contains the point, so where regions
	 * overlap the lower-numbered one wins; returns null when no region contains it.
	 */
	public Polygon findRegion(int x, int y) {
		for (int i=0; i<regions.size(); i++) {
			Polygon p = regions.elementAt(i);
			if (p.contains(x, y))
				return p;
		}
		return null;
	}
	
	@Override
	public void init() {
		String loc[];

	    // Get the Locale
	    try {
	      // A missing parameter makes split throw on null, which falls back to en_US. For example,
	      // "fr_CA" gives language fr and country CA, while four or more parts leave the default
	      // en_US.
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
	    id = getParameter("id");
	    sessionId = getParameter("sessionId");
		
		holderFrame = new Frame();
		
		try {
			setBackground(Color.white);
			// The image loads on its own thread while the regions are parsed here; the mouse
			// handlers check gotImage before calling findRegion.
			new Thread(this).start();
		 
			regions = new Vector<Polygon>();	 
			int i = 1;
			String region;
			// Reads region.1, region.2 and so on, stopping at the first missing index, so a gap
			// ends the list.
			while ((region = getParameter("region." + i)) != null) {
				StringTokenizer stz = new StringTokenizer(region,",\n\t ");
				// Tokens are split on commas and whitespace and paired as x,y. For example,
				// "10,10,50,10,50,40" gives three points, and an odd trailing token is ignored. A
				// non-numeric token throws and ends in the error dialog.
				int numPoints = stz.countTokens()/2;
				Polygon p = new Polygon();
				for (int j=0; j<numPoints; j++) 
					p.addPoint(
						Integer.parseInt(stz.nextToken()),
						Integer.parseInt(stz.nextToken()));
				regions.addElement(p);
				i++;
			}
			
			interact = "select".equals(getParameter("mode"));
			if (!interact) 
				activeRegion = regions.elementAt(0);

			// The active parameter is a point such as "120,45": comma is 3, which gives x 120 and
			// y 45, and the point is passed to sendClick. A value without a comma throws and
			// leaves no active region.
			String activeStr = getParameter("active");
			if (activeStr != null) {
				try {
					int comma = activeStr.indexOf(',');
					int x = Integer.parseInt(activeStr.substring(0, comma));
					int y = Integer.parseInt(activeStr.substring(comma+1));
					activeRegion = findRegion(x, y);
					sendClick(x, y);
				}
				catch (Exception e) {
					activeRegion = null;
				}
			} 
			} catch (Exception e) { dialog(e);}
	}

	@Override
	public boolean mouseDrag(Event evt, int x, int y) {
		// Dragging updates the hover highlight the same way moving does.
		return mouseMove(evt, x, y);
	}
	
	@Override
	public boolean mouseEnter(Event event, int x, int y) {
		showStatus(loadingStatus);
		return true;
	}
	
	@Override
	public boolean mouseMove(Event evt, int x, int y) {
		if (!interact || !gotImage)
			return true;
		// The hovered region is the one findRegion gives, as for the recorded point read back
		// through "active". A repaint happens only when the hovered region changes.
		Polygon p = currentRegion;
		currentRegion = findRegion(x, y);
		
		if (p != currentRegion) {
			Graphics g = getGraphics();
			// update calls paint directly, so the frame is redrawn immediately rather than through
			// a queued repaint.
			update(g);
			g.dispose();
		}
		return true;
	}
	
	@Override
	public boolean mouseUp(Event evt, int x, int y) {
		if (!interact || !gotImage) 
			return true;
		// A release outside every region keeps the previous choice and sends nothing.
		if (currentRegion != null) {
			activeRegion = currentRegion;
			sendClick(x, y);
			Graphics g = getGraphics();
			update(g);
			g.dispose();
		}
		return true;
	}
	
	@Override
	public void paint(Graphics g) {
		if (gotImage) {
			super.paint(g);
			g.drawImage(image, 0, 0, this);
		} 
		else 
			g.drawString(MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.LoadingImage"), 4, 34);
		// Regions are drawn after the image so they overlay it; the active region comes last and
		// stays on top when it is also hovered.
		drawPassiveRegion(g, currentRegion);
		drawActiveRegion(g, activeRegion);
	}
	
	/**
	 * getImage blindly does this in the background with no
	 * notification when it's done. So I just start it and then wait
	 * for it to be loaded.
	 */
	public void run() {
		try {
			showStatus(
				loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.LoadingImage"));
			 
			// statusID with load set to true starts the download. The loop alternates the message
			// and a blank every 500 ms, so the status text blinks once a second until loading
			// ends.
			MediaTracker tracker = new MediaTracker(this);
			image = getImage(completeURL(getParameter("imageURL")));
			tracker.addImage(image, 0);
			while (tracker.statusID(0, true) == MediaTracker.LOADING) {
				showStatus(MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.LoadingImage"));
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) { }
				showStatus("");
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) { }
			}
			// A load error becomes an exception so the error dialog shows the image URL.
			if (tracker.isErrorID(0))
				throw new Exception(MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.ErrorLoadingImage")); 
			// Copies the image onto an off-screen image with a white background, at least the applet's
			// size, so drawing it covers the previous frame even where regions reach beyond the image.
			Image tempImage = createImage(Math.max(image.getWidth(this), getWidth()), Math.max(image.getHeight(this), getHeight()));
			tempImage.getGraphics().drawImage(image,0,0,Color.white,this);
			image = tempImage;
			// Set only after image holds the finished copy, because paint draws image only once
			// this flag is true.
			gotImage = true;
			showStatus(
				loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.MakeSelection"));
			repaint();
		} catch (Exception e) { dialog(e); }
	}

	private void sendClick(int x, int y) {
		showStatus(
			loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.RecordingSelection"));
		// Builds a GET URL of the form base +
		// "modules/util.PersistResponse?slash=/&clickable.image.response=<param>&response=120,45&id=<id>",
		// with the parameter value and id inserted as given.
		String urlStr = getBaseURL() + "modules/util.PersistResponse?slash=/"
			+ '&' + "clickable.image.response" + '=' + getParameter("clickable.image.response") 
			+ "&response=" + x + ',' + y
			+ "&id=" + id;
		try {
			HttpURLConnection connection = (HttpURLConnection)completeURL(urlStr).openConnection();
			// Passes the sessionId parameter as the servlet JSESSIONID cookie so the server can
			// tie the request to that session.
			connection.addRequestProperty("Cookie", "JSESSIONID="+sessionId);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream())); 
			String line;
			try {
				line = in.readLine();
			} finally {
				in.close();
			}
			// Only a first response line of exactly OK counts as recorded. Anything else,
			// including an empty body where readLine gives null, reports an unexpected response.
			if ("OK".equals(line))
				showStatus(
					loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.SelectionRecorded"));
			else
				showStatus(
					loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.UnexpectedServerResponse"));
		} 
		catch (Exception e) {
			System.out.println("Exception: " + e.toString());
			e.printStackTrace();
			showStatus(
				loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.SelectionNotRecorded")); 
			// When the request fails, the selection is cleared, so the highlight disappears on the
			// next paint.
			activeRegion = null;
		}
	}

	@Override
	public void update(Graphics g) {
		// Skips the default background clear before painting; the off-screen image copy covers the
		// area instead.
		paint(g);
	}

	private String getBaseURL() {
		// Reads the baseURL parameter lazily whenever the field is blank, which includes its
		// initial empty value. A missing parameter leaves the field null, so it is read again on
		// the next call.
		if (baseURL == null || baseURL.trim().length() == 0)
			baseURL = getParameter("baseURL");
		return baseURL;
	}
}
