/*
 * A Swing inspection tool that shows, side by side, what WmiFontMetrics and the java.awt.font APIs
 * report for one chosen font, size and character. Moving the character scroll bar or changing
 * either combo box runs updateFont. updateFont builds activeFont through WmiFontResolver, applies
 * it to the two text fields and then pushes it to each metrics panel's update method. The inner
 * panels share state with the outer instance by reading activeFont and tfCharacter directly. The
 * frame from buildInterface must be showing before any update runs, because the java.awt panels
 * measure through their own getGraphics().
 */
package com.tallezo.mathdoc.font.tests;

import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

/**
 * Console for testing the various WmiFontMetrics and java.awt.font metric related
 * classes
 * 
 *
 */
public class WmiFontMetricInspector {
	/**
	 * The seven panels below are created once in buildInterface and filled only through
	 * updateFont; each is an inner class so it can read activeFont and tfCharacter from this
	 * instance.
	 */
	GlobalPropertiesPanel fontProperties;   //GlobalPropertiesPanel
	CharacterPropertiesPanel charProperties; //CharacterPropertiesPanel
	FontMetricsPropertiesPanel jfontProperties;//FontMetricsPropertiesPanel
	LineMetricsPropertiesPanel lmetricsProperties;//LineMetricsPropertiesPanel
	GlyphVectorBoundsPropertiesPanel gboundsProperties;//GlyphVectorBoundsPropertiesPanel
	GlyphMetricsPropertiesPanel gmProperties;//GlyphMetricsPropertiesPanel
	Bounds2DAndPixelPropertiesPanel pixProperties;
	/**
	 * Set by updateFont and null before the first combo or scroll bar event; the java.awt.font
	 * panels read this field rather than the Font passed to their update methods.
	 */
	Font activeFont;
	
	JComboBox cbfont;
	JComboBox cbsize;
	/**
	 * Typing here fires no listener, so new text is only measured on the next updateFont. The
	 * WmiFontMetrics panel reads only its first char, the line metrics and glyph vector bounds
	 * panels use the whole string, and the two GlyphMetrics-based panels use glyph 0 of that
	 * string.
	 */
	JTextField tfCharacter;
	
	/**
	 * Entrypoint to the test program
	 * @param argc
	 */
	public static void main(String[] argc){
		WmiFontMetricInspector instance=new WmiFontMetricInspector();
		instance.run();
	}
	
	/**
	 * builds interface then shows it
	 */
	public void run(){
		// buildInterface packs the frame but does not show it; making it visible here is what lets
		// the panels' getGraphics() return a usable Graphics when updates start.
		JFrame frame=buildInterface();
		frame.setVisible(true);
	}
	
	
	JTextField tfsample;
	JScrollBar sbcharScroller;
	
	/**
	 * Create and expose the interface
	 */
	public JFrame buildInterface(){
		JFrame frame=new JFrame("Inspect Font Metrics");
		frame.getContentPane().setLayout(new BorderLayout());
		JPanel mainPanel=new JPanel();
		GridBagConstraints gbc=new GridBagConstraints();
		
		mainPanel.setLayout(new GridBagLayout());
		// Column count of the main grid: row 0 puts one control in each column, the sample field
		// and the spacer span all four, and each metrics panel spans gwidth/2 = 2, so panels sit
		// at gridx 0 and 2.
		int gwidth=4;
		
		String[] fontNames=WmiFontResolver.getAvailableFontFamilyNames();
		// One constraints object is reused for every cell. GridBagLayout copies it on add, so a
		// change affects only components added afterwards, and any field that is not reset, such
		// as weightx = 1, carries forward to every later cell.
		gbc.weightx=1;
		gbc.weighty=1;
		gbc.gridx=0;
		gbc.gridy=0;
		gbc.gridwidth=1;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		cbfont=new JComboBox(fontNames);
		mainPanel.add(cbfont,gbc);
		
		gbc.gridx=1;
		gbc.gridy=0;
		gbc.weighty=0.1;
		// updateFont casts the selected item to Integer, so entries must stay Integers; the combo
		// starts on its first entry, 4.
		Integer[] sizes={new Integer(4),new Integer(8),new Integer(12),new Integer(14),new Integer(18),new Integer(24),new Integer(32),new Integer(72)};
		gbc.fill=GridBagConstraints.HORIZONTAL;
		cbsize=new JComboBox(sizes);
		mainPanel.add(cbsize,gbc);
		
		
		gbc.gridx=2;
		gbc.gridy=0;
		gbc.weighty=0.1;
		// The assignment inside add keeps the field reference that updateFont and the panels read
		// later.
		mainPanel.add(tfCharacter=new JTextField("M"),gbc);
		
		gbc.gridx=3;
		gbc.gridy=0;
		gbc.weighty=0.1;
		gbc.fill=GridBagConstraints.BOTH;
		// Range 0 to 65535 with a visible amount of 1, so the highest value a user can reach is
		// 65534, which fits in a char. The starting value 77 is not copied into tfCharacter,
		// because the listener is attached only after construction.
		sbcharScroller=new JScrollBar(JScrollBar.HORIZONTAL,77,1,0,65535);
		mainPanel.add(sbcharScroller,gbc);
		sbcharScroller.addAdjustmentListener(new ChangeChar());
		
		
		// Both combos get their own ChangeFont instance, and each simply reruns updateFont, so a
		// change of name or of size rebuilds every panel.
		cbfont.addActionListener(new ChangeFont());
		cbsize.addActionListener(new ChangeFont());
		
		
		gbc.gridx=0;
		gbc.gridy=1;
		gbc.gridwidth=gwidth;
		gbc.weighty=0.7;
		tfsample=new JTextField("abcdefghijklmnopqrstuvwxyz");
		mainPanel.add(tfsample,gbc);
		
	
		
		// Rows 2 to 5 pair panels left and right: WmiFontMetrics font values beside
		// java.awt.FontMetrics, WmiFontMetrics character values beside LineMetrics, glyph vector
		// bounds beside GlyphMetrics, with the pixel/bounds panel alone at the left.
		gbc.gridx=0;
		gbc.gridy=2;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		fontProperties=new GlobalPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(fontProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=2;
		gbc.gridy=2;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		jfontProperties=new FontMetricsPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(jfontProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=0;
		gbc.gridy=3;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		// weighty is not set for this cell, so it keeps 0.2 from the cell before.
		charProperties=new CharacterPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(charProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=2;
		gbc.gridy=3;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		lmetricsProperties=new LineMetricsPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(lmetricsProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=0;
		gbc.gridy=4;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		gboundsProperties=new GlyphVectorBoundsPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(gboundsProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=2;
		gbc.gridy=4;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		gmProperties=new GlyphMetricsPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(gmProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=0;
		gbc.gridy=5;
		gbc.gridwidth=gwidth/2;  //split into 2 columns
		gbc.weighty=0.2;
		pixProperties=new Bounds2DAndPixelPropertiesPanel();
		gbc.fill=GridBagConstraints.BOTH;
		mainPanel.add(pixProperties,gbc);
		
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.gridx=0;
		gbc.gridy=6;
		gbc.gridwidth=gwidth;
		// Full-width spacer row: a one-pixel-high panel whose preferred width is the frame's
		// current width each time layout asks for it.
		mainPanel.add(new JPanel(){
			public Dimension getPreferredSize(){
				return new Dimension(frame.getWidth(),1);
			}
		},gbc);
		
		frame.getContentPane().add(mainPanel,BorderLayout.CENTER);
		// pack sizes the frame from preferred sizes while every metric field is still empty, since
		// no update has run yet.
		frame.pack();
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				// Closing the window ends the whole JVM, not just this frame.
				System.exit(0);
			}
		});
		
		return frame;
	}
	
	/**
	 * Creates the active font for testing metrics from the selected font name and size
	 */
	public void updateFont(){
		// The casts depend on cbfont holding the String family names and cbsize holding the
		// Integer sizes set up in buildInterface.
		String fontName=(String)cbfont.getSelectedItem();
		int size=((Integer)cbsize.getSelectedItem()).intValue();
		// activeFont has to be assigned before the panel updates below, because the java.awt.font
		// panels read the field, not their argument.
		activeFont=WmiFontResolver.getFont(fontName,Font.PLAIN,size);
		tfsample.setFont(activeFont);
		tfCharacter.setFont(activeFont);
		//Extract Metrics
		
		WmiFontMetrics fm=WmiFontResolver.getFontMetrics(activeFont);
		
		// With empty text, substring(0,1) in CharacterPropertiesPanel would throw, and the
		// GlyphMetrics-based panels would ask for glyph 0 of an empty vector. Line metrics and
		// glyph vector bounds accept an empty string, so those two run regardless.
		boolean hasChar=tfCharacter.getText().length()>0;
		fontProperties.update(fm);
		if(hasChar) charProperties.update(fm);
		jfontProperties.update(activeFont);
		lmetricsProperties.update(activeFont);
		gboundsProperties.update(activeFont);
		if(hasChar) gmProperties.update(activeFont);
		if(hasChar) pixProperties.update(activeFont);
		
		// Marks the sample field's layout stale and lays it out again so its size follows the new
		// font.
		tfsample.invalidate();
		tfsample.validate();
	}
	
	/**
	 * Contains the fonts global metrics from WmiFontMetrics
	 * 
	 */
	 public class GlobalPropertiesPanel extends JPanel{
		JTextField tflineLeader;
		JTextField tflowercaseHeight;
		JTextField tfmaxWidth;
		JTextField tfmaxAscent;
		JTextField tfmaxDescent;
		JTextField tffontHeight;
		JTextField tfbaseline;
		
		/**
		 * Title at row 0, then one label and field pair per row from row 2 down; each field is two
		 * columns wide, so longer values scroll inside it.
		 */
		public GlobalPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			JLabel lglobal=new JLabel("Font Properties (WmiFontMetrics)");
			add(lglobal,gbc);
			
			gbc.gridx=0;  //row 3
			gbc.gridy=2;
			JLabel llineLeader=new JLabel("Line Leader");
			add(llineLeader,gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			add(tflineLeader=new JTextField(2),gbc);
			
			gbc.gridx=0; //row 4
			gbc.gridy=3;
			JLabel llowercaseHeight=new JLabel("Lowercase Height");
			add(llowercaseHeight,gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			add(tflowercaseHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;   //row 5
			JLabel lmaxWidth=new JLabel("Maximum Width");
			add(lmaxWidth,gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfmaxWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;   //row 6
			JLabel lmaxAscent=new JLabel("Maximum Ascent");
			add(lmaxAscent,gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfmaxAscent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;   //row 7
			JLabel lmaxDescent=new JLabel("Maximum Descent");
			add(lmaxDescent,gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tfmaxDescent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=7;   //row 8
			JLabel lfontHeight=new JLabel("Font Height");
			add(lfontHeight,gbc);
			gbc.gridx=1;
			gbc.gridy=7;
			add(tffontHeight=new JTextField(2),gbc);
		}
		
		/**
		 * Updates all global metrics in the layout to reflect the current font
		 * @param metrics The WmiFontMetrics to extract properties from
		 */
		public void update(WmiFontMetrics metrics){
			// Each value is turned into text by string concatenation, so it prints in its string
			// form whatever type getFontProperty returns. Each of the six property keys fills
			// exactly one field.
			tflineLeader.setText(""+metrics.getFontProperty(WmiFontMetrics.LINE_LEADER));
			tflowercaseHeight.setText(""+metrics.getFontProperty(WmiFontMetrics.LOWERCASE_HEIGHT));
			tfmaxWidth.setText(""+metrics.getFontProperty(WmiFontMetrics.MAXIMUM_WIDTH));
			tfmaxAscent.setText(""+metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT));
			tfmaxDescent.setText(""+metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT));
			tffontHeight.setText(""+metrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT));
		}
	}
	
	/**
	 * Characteristics of a particular character used in equation or text
	 * 
	 */
	public class CharacterPropertiesPanel extends JPanel {
		JTextField tfcharacterWidth;
		JTextField tfpreKern;
		JTextField tfadvance;
		JTextField tfpostKern;
		JTextField tfcascent;
		JTextField tfcdescent;
		public CharacterPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lcharacterProperties=new JLabel("Character Properties (WmiFontMetrics)");
			add(lcharacterProperties,gbc);
			
			gbc.gridx=0;
			gbc.gridy=1;
			JLabel lcharacterWidth=new JLabel("Character Width");
			add(lcharacterWidth,gbc);
			gbc.gridx=1;
			gbc.gridy=1;
			add(tfcharacterWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=2;
			JLabel lpreKern=new JLabel("Character Prekern");
			add(lpreKern,gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			add(tfpreKern=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=3;
			JLabel ladvance=new JLabel("Character Advance");
			add(ladvance,gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			add(tfadvance=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;
			JLabel lpostKern=new JLabel("Character Postkern");
			add(lpostKern,gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfpostKern=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;
			JLabel lcascent=new JLabel("Character Ascent");
			add(lcascent,gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfcascent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;
			JLabel lcdescent=new JLabel("Character Descent");
			add(lcdescent,gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tfcdescent=new JTextField(2),gbc);
			
		}
		
		public void update(WmiFontMetrics metrics){
			
			// Only the first char is measured, so "Mx" gives the values for 'M'. updateFont calls
			// this only when the text is non-empty, which the substring needs.
			char tchar=tfCharacter.getText().substring(0,1).charAt(0);
			// Every character property is queried against WmiFontMetrics.getScreenContext(), so
			// the values are for screen output, not for any other context.
			tfcharacterWidth.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_WIDTH,tchar,WmiFontMetrics.getScreenContext())));
			tfpreKern.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_PREKERN,tchar,WmiFontMetrics.getScreenContext())));
			tfadvance.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ADVANCE,tchar,WmiFontMetrics.getScreenContext())));
			tfpostKern.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_POSTKERN,tchar,WmiFontMetrics.getScreenContext())));
			tfcascent.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT,tchar,WmiFontMetrics.getScreenContext())));
			tfcdescent.setText(Integer.toString(metrics.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT,tchar,WmiFontMetrics.getScreenContext())));
		}
		
		
	}
	
	
	/**
	 * Shows java.awt.FontMetrics for activeFont as seen through this panel's Graphics, for
	 * comparison with the WmiFontMetrics panel beside it.
	 */
	public class FontMetricsPropertiesPanel extends JPanel{
		JTextField tflineLeader;
		JTextField tfmaxAdvance;
		JTextField tfmaxWidth;
		JTextField tfmaxAscent;
		JTextField tfmaxDescent;
		JTextField tffontHeight;
		JTextField tfbaseline;
		
		public FontMetricsPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lglobal=new JLabel("Font Properties (java.awt.FontMetrics)");
			add(lglobal,gbc);
			
			gbc.gridx=0;  //row 3
			gbc.gridy=2;
			JLabel llineLeader=new JLabel("Line Leader(getLeading())");
			add(llineLeader,gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			add(tflineLeader=new JTextField(2),gbc);
			
			gbc.gridx=0; //row 4
			gbc.gridy=3;
			JLabel lmaxAdvance=new JLabel("Max Advance");
			add(lmaxAdvance,gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			add(tfmaxAdvance=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;   //row 5
			JLabel lmaxAscent=new JLabel("Maximum Ascent(getMaxAscent())");
			add(lmaxAscent,gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfmaxAscent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;   //row 6
			JLabel lmaxDescent=new JLabel("Maximum Descent(getMaxDescent())");
			add(lmaxDescent,gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfmaxDescent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;   //row 7
			JLabel lfontHeight=new JLabel("Font Height(getHeight())");
			add(lfontHeight,gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tffontHeight=new JTextField(2),gbc);
			
		}
		
		public void update(Font thefont){
			// getGraphics() gives null while the panel is not displayable, so this call works only
			// after run has shown the frame.
			FontMetrics metrics=getGraphics().getFontMetrics(thefont);
			// FontMetrics returns whole ints, so no truncation happens here, unlike the
			// float-based java.awt.font panels.
			tflineLeader.setText(""+metrics.getLeading());
			tfmaxAdvance.setText(""+metrics.getMaxAdvance());
			tfmaxAscent.setText(""+metrics.getMaxAscent());
			tfmaxDescent.setText(""+metrics.getMaxDescent());
			tffontHeight.setText(""+metrics.getHeight());
		}
	}
	
	/**
	 * Line metrics obtained from java core
	 *
	 */
	
	public class LineMetricsPropertiesPanel extends JPanel{
		JTextField tflineLeader;
		JTextField tfmaxWidth;
		JTextField tfascent;
		JTextField tfdescent;
		JTextField tffontHeight;
		JTextField tfbaseline;
		
		public LineMetricsPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lglobal=new JLabel("Properties for char from java.awt.font.LineMetrics");
			add(lglobal,gbc);
			
			gbc.gridx=0;  //row 3
			gbc.gridy=2;
			JLabel llineLeader=new JLabel("Leader(getLeading())");
			add(llineLeader,gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			add(tflineLeader=new JTextField(2),gbc);
			
			gbc.gridx=0; //row 4
			gbc.gridy=3;
			JLabel lAscent=new JLabel("Ascent");
			add(lAscent,gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			add(tfascent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;   //row 5
			JLabel lDescent=new JLabel("Descent");
			add(lDescent,gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfdescent=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;   //row 6
			JLabel lfontHeight=new JLabel("Height");
			add(lfontHeight,gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tffontHeight=new JTextField(2),gbc);
		}
		
		public void update(Font thefont){
			// The thefont parameter is not read. Metrics come from the activeFont field and the
			// whole tfCharacter string, under this panel's FontRenderContext.
			LineMetrics metrics=activeFont.getLineMetrics(tfCharacter.getText(),((Graphics2D)getGraphics()).getFontRenderContext());
			// The (int) casts truncate toward zero, so an ascent of 13.9 shows as 13 and
			// fractional differences from the other panels do not show.
			tflineLeader.setText(""+(int)metrics.getLeading());
		
			tfascent.setText(""+(int)metrics.getAscent());
			tfdescent.setText(""+(int)metrics.getDescent());
			tffontHeight.setText(""+(int)metrics.getHeight());
		}
	}
	
	/**
	 * Information on logical and visual bounds
	 * 
	 */
	public class GlyphVectorBoundsPropertiesPanel extends JPanel{
		JTextField tflogicalWidth;
		JTextField tflogicalHeight;
		JTextField tfvisualWidth;
		JTextField tfvisualHeight;
		JTextField tflogicalOrigin;
		JTextField tfvisualOrigin;
		
		public GlyphVectorBoundsPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lglobal=new JLabel("Properties from bounds of GlyphVector for char");
			add(lglobal,gbc);
			
			gbc.gridx=0;
			gbc.gridy=1;
			// Label and field columns take extra width in a 0.3 to 0.7 ratio. Rows from 4 on do
			// not set weightx, so they keep the last value set.
			gbc.weightx=0.3;
			add(new JLabel("Logical Width"),gbc);
			gbc.gridx=1;
			gbc.gridy=1;
			gbc.weightx=0.7;
			add(tflogicalWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=2;
			gbc.weightx=0.3;
			add(new JLabel("Logical Height"),gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			gbc.weightx=0.7;
			add(tflogicalHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=3;
			gbc.weightx=0.3;
			add(new JLabel("Logical Origin"),gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			gbc.weightx=0.7;
			// Origin fields are six columns wide because they hold an "x, y" pair.
			add(tflogicalOrigin=new JTextField(6),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;
			add(new JLabel("Visual Width"),gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfvisualWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;
			add(new JLabel("Visual Height"),gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfvisualHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;
			add(new JLabel("Visual Origin"),gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tfvisualOrigin=new JTextField(6),gbc);
			
		}
		
		
		public void update(Font thefont){
			// The vector is built from the whole text, so a multi-character entry reports the
			// combined bounds of all its glyphs.
			GlyphVector vec=activeFont.createGlyphVector(((Graphics2D)getGraphics()).getFontRenderContext(),tfCharacter.getText());
			// The logical bounds come from advances and line metrics. The visual bounds further
			// down are the tight box around the drawn outlines.
			Rectangle2D lbound=vec.getLogicalBounds();
			tflogicalWidth.setText(""+(int)lbound.getWidth());
			tflogicalHeight.setText(""+(int)lbound.getHeight());
			// Each coordinate is truncated on its own, so an origin of (-0.4, -13.2) shows as "0,
			// -13".
			tflogicalOrigin.setText(""+(int)lbound.getX()+", "+(int)lbound.getY());
			Rectangle2D vbound=vec.getVisualBounds();
			tfvisualWidth.setText(""+(int)vbound.getWidth());
			tfvisualHeight.setText(""+(int)vbound.getHeight());
			tfvisualOrigin.setText(""+(int)vbound.getX()+", "+(int)vbound.getY());
			
		}
		
	}
	
	
	public class Bounds2DAndPixelPropertiesPanel extends JPanel{
		JTextField tfpixboundWidth;
		JTextField tfpixboundHeight;
		JTextField tfpixboundOrigin;
		JTextField tfboundWidth;
		JTextField tfboundHeight;
		JTextField tfboundOrigin;
		
		public Bounds2DAndPixelPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lglobal=new JLabel("Pixel Bounds and Metric Bounds for character");
			add(lglobal,gbc);
			
			gbc.gridx=0;
			gbc.gridy=1;
			add(new JLabel("Pixel Bound Width"),gbc);
			gbc.gridx=1;
			gbc.gridy=1;
			add(tfpixboundWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=2;
			add(new JLabel("Pixel Bound Height"),gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			add(tfpixboundHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=3;
			add(new JLabel("Pixel Bound Origin"),gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			add(tfpixboundOrigin=new JTextField(6),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;
			add(new JLabel("Bound Width"),gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			add(tfboundWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;
			add(new JLabel("Bound Height"),gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfboundHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;
			add(new JLabel("Bound Origin"),gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tfboundOrigin=new JTextField(6),gbc);	
		}
		
		public void update(Font thefont){
			// One context serves both the vector creation and the pixel-bounds query, so both are
			// computed under the same transform and hints.
			FontRenderContext context=((Graphics2D)getGraphics()).getFontRenderContext();
			GlyphVector vec=activeFont.createGlyphVector(context,tfCharacter.getText());
			// Only glyph 0 is read, which relies on updateFont's non-empty check.
			GlyphMetrics gm=vec.getGlyphMetrics(0);
			Rectangle2D rbound=gm.getBounds2D();
			// getGlyphPixelBounds gives the integer device-pixel box of glyph 0 drawn at (0,0).
			// gm.getBounds2D gives the float outline box relative to the glyph origin, so the two
			// can differ by rounding.
			Rectangle2D pbound=vec.getGlyphPixelBounds(0,context,0,0);
			tfpixboundWidth.setText(""+(int)pbound.getWidth());
			tfpixboundHeight.setText(""+(int)pbound.getHeight());
			tfpixboundOrigin.setText(""+(int)pbound.getX()+", "+(int)pbound.getY());
			tfboundWidth.setText(""+(int)rbound.getWidth());
			tfboundHeight.setText(""+(int)rbound.getHeight());
			tfboundOrigin.setText(""+(int)rbound.getX()+", "+(int)rbound.getY());
		}
	}
	
	/**
	 * Changes the character.  Does not affect font
	 *
	 */
	public class ChangeChar implements AdjustmentListener{
		public void adjustmentValueChanged(AdjustmentEvent e){
			// The scroll bar value, 0 to 65534, becomes one UTF-16 code unit. For example, 945
			// becomes a one-char string with tooltip "Greek(3b1)".
			char val=(char)e.getValue();
			// The text is set before updateFont so the new char is the one measured.
			tfCharacter.setText(""+val);
			((JScrollBar)e.getSource()).setToolTipText(getTip(val));
			updateFont();
		}
		
		
		/**
		 * The ranges are tested in order and the first match supplies the label. The value follows
		 * in parentheses as lowercase hex with no prefix or padding, so 200 falls through every
		 * range and gives "No Tip(c8)".
		 */
		public String getTip(char val){
			String hex=Integer.toHexString(val);
			StringBuffer tip=new StringBuffer();
			if(val>=0 && val<=127)
				tip.append("Basic Latin");
			else if(val>=880 && val<=0x3FF)
				tip.append("Greek");
			else if(val>=0x2200 && val<=0x22FF)
				tip.append("Mathematical Operators");
			else if(val>=0x2300 && val<=0x23FF)
				tip.append("Miscellaneous Technical");
			else if(val>=0x2400 && val<=0x243F)
				tip.append("Control Pictures");
			else
				tip.append("No Tip");
			tip.append("(");
			tip.append(hex);
			tip.append(")");
			return tip.toString();
		}
	}
	
	
	
	public class ChangeFont implements ActionListener{
		
		public void actionPerformed(ActionEvent e){
			// This handler takes no notice of the event; it just rebuilds from the current combo
			// selections and character text.
			updateFont();
		}
	}
	
	
	/**
	 * Shows GlyphMetrics for the first glyph of the character text: advances, side bearings and
	 * outline bounds, each truncated to int.
	 */
	public class GlyphMetricsPropertiesPanel extends JPanel {
		JTextField tfadvanceX;
		JTextField tfadvanceY;
		JTextField tflsb;
		JTextField tfrsb;
		JTextField tfboundWidth;
		JTextField tfboundHeight;
		JTextField tfboundOrigin;
		
		public GlyphMetricsPropertiesPanel(){
			setBorder(BorderFactory.createEtchedBorder());
			setLayout(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			JLabel lglobal=new JLabel("Values from GlyphMetric for character");
			add(lglobal,gbc);
			
			gbc.gridx=0;
			gbc.gridy=1;
			gbc.weightx=0.3;
			add(new JLabel("Advance X"),gbc);
			gbc.gridx=1;
			gbc.gridy=1;
			gbc.weightx=0.7;
			add(tfadvanceX=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=2;
			gbc.weightx=0.3;
			add(new JLabel("Advance Y"),gbc);
			gbc.gridx=1;
			gbc.gridy=2;
			gbc.weightx=0.7;
			add(tfadvanceY=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=3;
			gbc.weightx=0.3;
			add(new JLabel("Left Side B"),gbc);
			gbc.gridx=1;
			gbc.gridy=3;
			gbc.weightx=0.7;
			add(tflsb=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=4;
			gbc.weightx=0.7;
			add(new JLabel("Right Side B"),gbc);
			gbc.gridx=1;
			gbc.gridy=4;
			gbc.weightx=0.7;
			add(tfrsb=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=5;
			add(new JLabel("Bound Width"),gbc);
			gbc.gridx=1;
			gbc.gridy=5;
			add(tfboundWidth=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=6;
			add(new JLabel("Bound Height"),gbc);
			gbc.gridx=1;
			gbc.gridy=6;
			add(tfboundHeight=new JTextField(2),gbc);
			
			gbc.gridx=0;
			gbc.gridy=7;
			add(new JLabel("Bound Origin"),gbc);
			gbc.gridx=1;
			gbc.gridy=7;
			add(tfboundOrigin=new JTextField(6),gbc);
			
			
		}
		public void update(Font thefont){
			// The vector is built from the whole text, but only glyph 0 is read.
			GlyphVector vec=activeFont.createGlyphVector(((Graphics2D)getGraphics()).getFontRenderContext(),tfCharacter.getText());
			GlyphMetrics gm=vec.getGlyphMetrics(0);
			Rectangle2D rbound=gm.getBounds2D();
			tfadvanceX.setText(""+(int)gm.getAdvanceX());
			tfadvanceY.setText(""+(int)gm.getAdvanceY());
			tflsb.setText(""+(int)gm.getLSB());
			// The right side bearing is advance minus LSB minus bounds width. Advance 10.0, LSB
			// 1.0 and width 7.5 give an RSB of 1.5, shown as 1.
			tfrsb.setText(""+(int)gm.getRSB());
			tfboundWidth.setText(""+(int)rbound.getWidth());
			tfboundHeight.setText(""+(int)rbound.getHeight());
			tfboundOrigin.setText(""+(int)rbound.getX()+", "+(int)rbound.getY());
		}
	}
}
