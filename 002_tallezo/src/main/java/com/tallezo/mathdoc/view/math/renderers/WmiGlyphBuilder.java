/*
 * A Swing tool that loads the first glyph of a string in a named font, keeps its outline as one
 * float array per path segment, and draws it scaled in a panel with four stretch guide lines. It
 * can also turn that outline into Java source text: an OUTLINE array of normalized coordinates and
 * a MORPH_RULES array naming how each segment should move. The Load button calls loadGlyph, which
 * fills glyphOutline and then calls updateBounds to compute bounds and repaint. Update only
 * repaints, so the guide lines follow edited fields, and Generate Code reads the same outline and
 * bounds. Painting and code generation both return early until a glyph has been loaded.
 */
package com.tallezo.mathdoc.view.math.renderers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WmiGlyphBuilder extends JDialog
{
    // Indexed by the zone of the control point (0..2) plus four times the zone of the end point.
    private static final String[] QUAD_TYPE_TABLE = {
        "MOVE_UP", "MOVE_FIXED_UP", "MOVE_DOWN_UP", "ERROR",
        "MOVE_UP_FIXED", "FIXED_POS", "MOVE_DOWN_FIXED", "ERROR", 
        "MOVE_UP_DOWN", "MOVE_FIXED_DOWN", "MOVE_DOWN" };

    /**
     * Horizontal counterpart of QUAD_TYPE_TABLE, with the same index scheme: zone 0 is left of the
     * left line, 1 is between the lines, and 2 is right of the right line. For example, a control
     * point between the lines (1) and an end point right of the right line (2*4=8) give index 9,
     * MOVE_FIXED_RIGHT. Zone 3 never arises, so indexes 3 and 7 are filler, and the highest index
     * is 2+8=10, the last entry.
     */
    private static final String[] HORIZ_QUAD_TYPE_TABLE = {
        "MOVE_LEFT", "MOVE_FIXED_LEFT", "MOVE_RIGHT_LEFT", "ERROR",
        "MOVE_LEFT_FIXED", "FIXED_POS", "MOVE_RIGHT_FIXED", "ERROR", 
        "MOVE_LEFT_RIGHT", "MOVE_FIXED_RIGHT", "MOVE_RIGHT" };


    /**
     * Input fields read by loadGlyph, paint and generateCode; the four stretch fields hold guide
     * positions as fractions of the glyph's larger dimension.
     */
    JTextField fontField;
    JTextField glyphField;
    JTextField stretchUpField;
    JTextField stretchDownField;
    JTextField stretchLeftField;
    JTextField stretchRightField;
    /**
     * Panel that paints the loaded outline; it reads glyphOutline, bounds and the stretch fields
     * of the enclosing instance.
     */
    GlyphRenderPane renderer;
    JButton loadButton;
    JButton updateButton;
    JButton codeButton;

    /**
     * Box around every stored point of the current outline, rebuilt by updateBounds; it is null
     * until the first successful load.
     */
    Rectangle2D.Float bounds;
    /**
     * One float[] per path segment, whose length encodes its kind: 2 for moveto or lineto, 4 for
     * quadto, 6 for cubicto, and 0 for close. The list is raw, so entries are cast back to float[]
     * where they are read.
     */
    ArrayList glyphOutline = new ArrayList();
    
    /**
     * Builds two rows of controls above the render pane, wires the three buttons, and shows the
     * dialog immediately.
     */
    public WmiGlyphBuilder()
    {
    	super();
        Container contents = getContentPane();
        contents.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());

        JPanel row1 = new JPanel();
        JPanel row2 = new JPanel();
        row1.setLayout(new FlowLayout());
        row2.setLayout(new FlowLayout());
        topPanel.add(row1, BorderLayout.NORTH);
        topPanel.add(row2, BorderLayout.SOUTH);

        row1.add(new JLabel("font"));
        this.fontField = new JTextField(30);
        this.fontField.setText("ESSTIXSix");
        row1.add(this.fontField);

        row1.add(new JLabel("Character"));
        this.glyphField = new JTextField(5);
        this.glyphField.setText("E");
        row1.add(this.glyphField);

        this.loadButton = new JButton("Load");
        row1.add(this.loadButton);

        row2.add(new JLabel("Stretch up "));
        this.stretchUpField = new JTextField(6);
        this.stretchUpField.setText("0");
        row2.add(this.stretchUpField);

        // With stretch up at its default of 0, the stretchUpLine > 0 tests in generateCode fail,
        // so the default classification is horizontal.
        row2.add(new JLabel("Stretch down "));
        this.stretchDownField = new JTextField(6);
        this.stretchDownField.setText("1");
        row2.add(this.stretchDownField);

        row2.add(new JLabel("Stretch left "));
        this.stretchLeftField = new JTextField(6);
        this.stretchLeftField.setText("0");
        row2.add(this.stretchLeftField);

        row2.add(new JLabel("Stretch right "));
        this.stretchRightField = new JTextField(6);
        this.stretchRightField.setText("1");
        row2.add(this.stretchRightField);

        this.updateButton = new JButton("Update");
        row2.add(this.updateButton);

        // The field text is read at click time, so edits take effect on the next Load.
        this.loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadGlyph(WmiGlyphBuilder.this.fontField.getText(), WmiGlyphBuilder.this.glyphField.getText());
            }
        });
        this.updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
            }
        });
        this.codeButton = new JButton("Generate Code");
        this.codeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	generateCode();
            }
        });
        row2.add(this.codeButton);

        contents.add(topPanel, BorderLayout.NORTH);
        this.renderer = new GlyphRenderPane();
        contents.add(this.renderer, BorderLayout.CENTER);

        // Closing the builder window ends the whole JVM, including any open CodeDialog.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // pack sizes the dialog from preferred sizes, which gives the render pane its fixed
        // 500x500 area.
        pack();
        show();
    }

    /**
     * The font is created at size 1 so outline coordinates come out at a one-point scale. Any
     * previous outline is replaced only if the string yields at least one glyph.
     */
    public void loadGlyph(String fontName, String contents)
    {
        Font f = new Font(fontName, Font.PLAIN, 1);
        // The identity transform leaves coordinates unscaled; the two flags turn on antialiasing
        // and fractional metrics.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), 
                                                      true, 
                                                      true);
        GlyphVector v = f.createGlyphVector(frc, contents);
        // An empty string gives no glyphs, so the previous outline and bounds stay as they were.
        if(v.getNumGlyphs() == 0) {
        	return;
        }
        // Only glyph 0 is used; any further characters in the string are ignored.
        Shape s = v.getGlyphOutline(0);
        PathIterator it = s.getPathIterator(new AffineTransform());
        float coords[] = new float[6];
        
        this.glyphOutline.clear();
        float[] segment;
        while(it.isDone() == false) {
        	// currentSegment writes only as many values as the segment kind uses, so the array is
        	// cleared first and then just that many values are copied out.
        	Arrays.fill(coords, 0.0f);
        	int type = it.currentSegment(coords);
        	switch(type) {
        		case PathIterator.SEG_MOVETO :
        		case PathIterator.SEG_LINETO :
        			segment = new float[2];
        			System.arraycopy(coords, 0, segment, 0, 2);
        			break;
        			
        		case PathIterator.SEG_QUADTO :
        			segment = new float[4];
        			System.arraycopy(coords, 0, segment, 0, 4);
        			break;
        			
        		case PathIterator.SEG_CUBICTO :
        			segment = new float[6];
        			System.arraycopy(coords, 0, segment, 0, 6);
        			break;
        			
        		case PathIterator.SEG_CLOSE :
        		default:
        			// Close segments are stored as empty arrays, which mark subpath ends for paint
        			// and generateCode.
        			segment = new float[0];
        	}
        	this.glyphOutline.add(segment);
        	it.next();
        }
        updateBounds();
    }


    /**
     * Scans every x,y pair of every segment; the first pair seeds all four extremes and later
     * pairs widen them. The else-if chains are sound because min never exceeds max after seeding.
     * Empty close segments add nothing, and an empty outline leaves the box at 0,0 with zero size.
     */
    public void updateBounds()
    {
    	boolean init = false;
    	int size = this.glyphOutline.size();
        float xmin = 0.0f;
        float xmax = 0.0f;
        float ymin = 0.0f;
        float ymax = 0.0f;
        float x, y;
        float[] segment;
        int segLength;
    	for(int i = 0; i < size; i++) {
           	segment = (float[]) this.glyphOutline.get(i);
        	segLength = segment.length;
        	for(int j = 0; j < segLength; j+=2) {
        		x = segment[j];
        		y = segment[j+1];
            	if(init) {
            		if(x < xmin) {
            			xmin = x;
            		} else if(x > xmax) {
            			xmax = x;
            		} 
            		
            		if(y < ymin) {
            			ymin = y;
            		} else if(y > ymax) {
            			ymax = y;
            		}
            	} else {
            		xmax = x;
            		xmin = x;
            		ymax = y;
            		ymin = y;
            		init = true;
            	}
        	}
    	}
    	// Width and height are taken from the extremes, so the box starts at the outline's minimum
    	// corner.
    	this.bounds = new Rectangle2D.Float(xmin, ymin, xmax - xmin, ymax - ymin);
        System.out.println("xmin = " + xmin);
        System.out.println("xmax = " + xmax);
        System.out.println("ymin = " + ymin);
        System.out.println("ymax = " + ymax);
        // Repainting here makes the panel show a newly loaded glyph without pressing Update.
        repaint();
    }

    public void generateCode()
    {
        // Nothing is generated until loadGlyph has produced an outline.
        if(this.bounds == null || this.glyphOutline.size() <= 0) {
        	return;
        }
        
        StringBuffer sb = new StringBuffer();
    	sb.append("private static final float[][] OUTLINE = {\n");

        float scale;
        // Dividing by the larger dimension maps the longer axis onto 0..1 and keeps the aspect
        // ratio. For example, with width 0.5 and height 0.7 the scale is about 1.4286, so a point
        // 0.35 below ymin gets y = 0.5 and the width spans 0..0.714.
        if(this.bounds.getHeight() > this.bounds.getWidth()) {
        	scale = 1.0f/(float)this.bounds.getHeight();
        } else {
        	scale = 1.0f/(float)this.bounds.getWidth();
        }
        float xmin = (float)this.bounds.getX();
        float ymin = (float)this.bounds.getY();

        float x, y;
        // The thresholds are compared with the normalized coordinates, which is the same fraction
        // space the render pane uses for its guide lines.
        float stretchUpLine = Float.parseFloat(this.stretchUpField.getText());
        float stretchDownLine = Float.parseFloat(this.stretchDownField.getText());
        float stretchLeftLine = Float.parseFloat(this.stretchLeftField.getText());
        float stretchRightLine = Float.parseFloat(this.stretchRightField.getText());
        int index;
        float[] segment;
        int segLength;
        int size = this.glyphOutline.size();
        String[] types = new String[size];

        for(int i = 0; i < size; i++) {
        	segment = (float[]) this.glyphOutline.get(i);
        	segLength = segment.length;
        	index = 0;
        	switch(segLength) {
        		case 2 :
        			x = scale * (segment[0] - xmin);
        			y = scale * (segment[1] - ymin);
        			
        			sb.append("    {");
        			sb.append(x);
        			sb.append("f, ");
        			sb.append(y);
                    // The last entry gets no trailing comma, so the emitted array initializer ends
                    // cleanly.
                    if(i < size - 1) {
             			sb.append("f}, //");
                    } else {
             			sb.append("f} //");
                    }
        			sb.append(i);
        			sb.append("\n");
        				
            		// A positive stretch-up value selects vertical classification; otherwise the x
            		// coordinate is tested against the left and right lines. For example, with the
            		// defaults (right 1), a point at x = 1.0 is not greater than 1, so it is
            		// FIXED_POS.
            		if(stretchUpLine > 0.0f) {
            			if(y < stretchUpLine) {
            				types[i] = "MOVE_UP";
            			} else if(y > stretchDownLine) {
            				types[i] = "MOVE_DOWN";
            			} else {
            				types[i] = "FIXED_POS";
            			}
            		} else {
            			if(x < stretchLeftLine) {
            				types[i] = "MOVE_LEFT";
            			} else if(x > stretchRightLine) {
            				types[i] = "MOVE_RIGHT";
            			} else {
            				types[i] = "FIXED_POS";
            			}
            		}
        			break;
        			
        		case 4 :
        			x = scale * (segment[0] - xmin);
        			y = scale * (segment[1] - ymin);
        			float x1 = scale * (segment[2] - xmin);
        			float y1 = scale * (segment[3] - ymin);
        			
        			sb.append("    {");
        			sb.append(x);
        			sb.append("f, ");
        			sb.append(y);
        			sb.append("f, ");
        			sb.append(x1);
        			sb.append("f, ");
        			sb.append(y1);
                    if(i < size - 1) {
             			sb.append("f}, //");
                    } else {
             			sb.append("f} //");
                    }
        			sb.append(i);
        			sb.append("\n");
        				
            		// The control point's zone (0 above up, 1 between, 2 below down) is added to
            		// four times the end point's zone. For example, with up 0.3 and down 0.6,
            		// control y 0.2 gives 0 and end y 0.8 gives 8, so the rule is MOVE_UP_DOWN.
            		// The comparisons are strict, so a point exactly on a line counts in the lower
            		// zone.
            		if(stretchUpLine > 0.0f) {
            			if(y > stretchDownLine) {
            				index = index + 2;
            			} else if(y > stretchUpLine) {
            				index = index + 1;
            			}
            			
            			if(y1 > stretchDownLine) {
            				index = index + 8;
            			} else if(y1 > stretchUpLine) {
            				index = index + 4;
            			}
            			types[i] = QUAD_TYPE_TABLE[index];
            		} else {
            			if(x > stretchRightLine) {
            				index = index + 2;
            			} else if(x > stretchLeftLine) {
            				index = index + 1;
            			} 
            			
            			if(x1 > stretchRightLine) {
            				index = index + 8;
            			} else if(x1 > stretchLeftLine) {
            				index = index + 4;
            			}
            			types[i] = HORIZ_QUAD_TYPE_TABLE[index];
            		}
        			break;
        			
        		// Cubic segments are emitted with all six coordinates in stored order, but they
        		// are not classified and always get ERROR.
        		case 6 :
        			sb.append("    {");
        			x1 = scale * (segment[0] - xmin);
        			y1 = scale * (segment[1] - ymin);
        			x = scale * (segment[2] - xmin);
        			y = scale * (segment[3] - ymin);
        			float x2 = scale * (segment[4] - xmin);
        			float y2 = scale * (segment[5] - ymin);
        			sb.append(x1);
        			sb.append("f, ");
        			sb.append(y1);
        			sb.append("f, ");
        			sb.append(x);
        			sb.append("f, ");
        			sb.append(y);
        			sb.append("f, ");
        			sb.append(x2);
        			sb.append("f, ");
        			sb.append(y2);
                    if(i < size - 1) {
             			sb.append("f}, //");
                    } else {
             			sb.append("f} //");
                    }
                    pack();
                    this.show();
                    
        			sb.append(i);
        			sb.append("\n");

        			types[i] = "ERROR";
        			break;
        			
        		// Close segments emit an empty row and are classed FIXED_POS, so both arrays keep
        		// one entry per segment index.
        		default :
                    if(i < size - 1) {
             			sb.append("    {}, //");
                    } else {
             			sb.append("    {} //");
                    }
        			sb.append(i);
        			sb.append("\n");

        			types[i] = "FIXED_POS";
                	break;
        	}
        }

 		// The rule names are written as bare identifiers, so they must resolve to int constants
 		// wherever this text is pasted.
 		sb.append("};\n\nprivate static final int[] MORPH_RULES = {\n");

 		for(int i = 0; i < size; i++) {
            if(types[i].length() > 0) {
             	sb.append("    ");
             	sb.append(types[i]);
             	if(i < size - 1) {
             		sb.append(", // ");
             	} else {
                    sb.append(" //");
                }
                sb.append(i);
                sb.append("\n");
             }
         }
 		sb.append("};\n");
 		
 		// The generated source opens in its own window for copying.
 		new CodeDialog(sb.toString());
    }
   

	public static void main(String[] args)
	{
		new WmiGlyphBuilder();
	}


	/**
	 * Shows the generated text in a scrollable, editable text area.
	 */
	public class CodeDialog extends JDialog
	{
		public CodeDialog(String contents)
		{
			super();
			
			Container pane = getContentPane();
			JScrollPane scroller = new JScrollPane();
			pane.add(scroller);
			// 100 rows by 80 columns sets the preferred size that pack uses for the dialog.
			JTextArea area = new JTextArea(100, 80);
			area.setText(contents);
			scroller.getViewport().add(area);
			pack();
			show();
		}
	}


	/**
	 * Draws the outline scaled to fit a fixed square, with its control polygon, point markers and
	 * stretch guide lines.
	 */
	public class GlyphRenderPane extends JPanel
	{
	    /**
	     * The drawing spans 450 pixels on the glyph's longer axis inside a 500 pixel pane, leaving
	     * a 25 pixel margin on that axis.
	     */
	    private static final int WINDOW_SIZE = 500;
	    private static final int DRAW_SIZE = 450;

		public GlyphRenderPane()
		{
			super();
			setBackground(Color.WHITE);
			Dimension size = new Dimension(WINDOW_SIZE, WINDOW_SIZE);
			setMinimumSize(size);
			setMaximumSize(size);
			setPreferredSize(size);
			setBorder(BorderFactory.createEtchedBorder());
		}
	    public void paint(Graphics g)
	    {
	        super.paint(g);

	        Graphics2D g2 = (Graphics2D) g;
	        Color saveColor = g.getColor();

	        if(WmiGlyphBuilder.this.bounds == null || WmiGlyphBuilder.this.glyphOutline.size() <= 0) {
	        	return;
	        }

	        float scale, hw;
	        if(WmiGlyphBuilder.this.bounds.getHeight() > WmiGlyphBuilder.this.bounds.getWidth()) {
	        	hw = (float)WmiGlyphBuilder.this.bounds.getHeight();
	        } else {
	        	hw = (float)WmiGlyphBuilder.this.bounds.getWidth();
	        }
	        // For example, with hw 0.7 the scale is about 642.9. A width of 0.5 then draws about
	        // 321.4 pixels wide, so xpad is about 89.3 and the glyph is centered.
	        scale = (float)DRAW_SIZE / hw;
	        float xpad = 0.5f * (WINDOW_SIZE - scale * (float)WmiGlyphBuilder.this.bounds.getWidth());
	        float ypad = 0.5f * (WINDOW_SIZE - scale * (float)WmiGlyphBuilder.this.bounds.getHeight());
	        float xmin = (float)WmiGlyphBuilder.this.bounds.getX();
	        float ymin = (float)WmiGlyphBuilder.this.bounds.getY();

	        float x, y, x1, y1, x2, y2, x3, y3;
	        float topLine, bottomLine, leftLine, rightLine;
	        g.setColor(Color.GREEN);

	        float stretchUpLine = Float.parseFloat(WmiGlyphBuilder.this.stretchUpField.getText());
	        float stretchDownLine = Float.parseFloat(WmiGlyphBuilder.this.stretchDownField.getText());
	        float stretchLeftLine = Float.parseFloat(WmiGlyphBuilder.this.stretchLeftField.getText());
	        float stretchRightLine = Float.parseFloat(WmiGlyphBuilder.this.stretchRightField.getText());

	        // scale*hw always equals DRAW_SIZE, so a guide at fraction f lands at 450*f plus the
	        // pad, the same place a normalized coordinate f is drawn. With ypad 25, f = 1 gives y
	        // = 475.
	        topLine = scale * hw * stretchUpLine + ypad;
	        bottomLine = scale * hw * stretchDownLine + ypad;
	        leftLine = scale * hw * stretchLeftLine + xpad;
	        rightLine = scale * hw * stretchRightLine + xpad;
	        g2.draw(new Line2D.Float(0, topLine, WINDOW_SIZE, topLine));
	        g2.draw(new Line2D.Float(0, bottomLine, WINDOW_SIZE, bottomLine));
	        g2.draw(new Line2D.Float(leftLine, 0, leftLine, WINDOW_SIZE));
	        g2.draw(new Line2D.Float(rightLine, 0, rightLine, WINDOW_SIZE));

	        g.setColor(Color.BLUE);

	        float[] segment;
	        int segLength;

	        GeneralPath gp = new GeneralPath();
	        // gpLine joins on-curve and control points with straight lines, showing the control
	        // polygon beside the true curve in gp.
	        GeneralPath gpLine = new GeneralPath();
	        // The first two-value segment after the start or after a close begins a new subpath;
	        // later ones are lines.
	        boolean doMove = true;
	    	int size = WmiGlyphBuilder.this.glyphOutline.size();
	        for(int i = 0; i < size; i++) {
	        	segment = (float[]) WmiGlyphBuilder.this.glyphOutline.get(i);
	        	segLength = segment.length;
	        	switch(segLength) {
	        		case 2 :
	        			if(doMove) {
	        				x = xpad + (scale * (segment[0] - xmin));
	        				y = ypad + (scale * (segment[1] - ymin));
	        				gp.moveTo(x, y);
	        				gpLine.moveTo(x, y);
	        				// Filled squares mark on-curve points and hollow squares mark control
	        				// points; each square is labeled with its segment index, which matches
	        				// the // comments in the generated code.
	        				drawRect(g2, x, y, true, i); 
	        				doMove = false;
	        			} else {
	        				x = xpad + (scale * (segment[0] - xmin));
	        				y = ypad + (scale * (segment[1] - ymin));
	        				gp.lineTo(x, y);
	        				gpLine.lineTo(x, y);
	        				drawRect(g2, x, y, true, i); 
	        			}
	        			break;
	        			
	        		case 4 :
	        			x = xpad + (scale * (segment[0] - xmin));
	        			y = ypad + (scale * (segment[1] - ymin));
	        			x1 = xpad + (scale * (segment[2] - xmin));
	        			y1 = ypad + (scale * (segment[3] - ymin));
	        			gp.quadTo(x, y, x1, y1);
	        			gpLine.lineTo(x, y);
	                    gpLine.lineTo(x1, y1);
	        			drawRect(g2, x, y, false, i); 
	        			drawRect(g2, x1, y1, true, i); 
	        			break;
	        			
	        		case 6 :
	        			x1 = xpad + (scale * (segment[0] - xmin));
	        			y1 = ypad + (scale * (segment[1] - ymin));
	        			x = xpad + (scale * (segment[2] - xmin));
	        			y = ypad + (scale * (segment[3] - ymin));
	        			x2 = xpad + (scale * (segment[4] - xmin));
	        			y2 = ypad + (scale * (segment[5] - ymin));
	        			gp.curveTo(x1, y1, x, y, x2, y2);
	        			gpLine.lineTo(x1, y1);
	                    gpLine.lineTo(x, y);
	                    gpLine.lineTo(x2, y2);

	                    drawRect(g2, x1, y1, false, i); 
	        			drawRect(g2, x, y, false, i); 
	        			drawRect(g2, x2, y2, true, i); 
	                	break;
	        			
	        		// A close ends the subpath in both paths and makes the next point start a new
	        		// one.
	        		default :
	        			gp.closePath();
	        			gpLine.closePath();
	        			doMove = true;
	                	break;
	        	}
	        }
	        ((Graphics2D)g).draw(gpLine);
			// The control polygon is drawn first in blue, so the black outline is painted over it.
			g.setColor(Color.BLACK);
	        ((Graphics2D)g).draw(gp);

	        // The caller's color is restored, since the Graphics may be reused by later painting.
	        g.setColor(saveColor);
	    }
	    /**
	     * Draws a 4x4 square centered on the point and writes num 4 pixels below and to the right
	     * of it.
	     */
	    private void drawRect(Graphics2D g, float x, float y, boolean fill, int num)
	    {
	    	Shape s;
	    	
	    	s = new Rectangle2D.Float(x-2, y-2, 4, 4);
	    	if(fill) {
	    		g.fill(s);
	    	} else {
	    		g.draw(s);
	    	}
	    	
	    	g.drawString(Integer.toString(num), x+4, y+4);	    	
	    }
	}
}
