package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.components.palettes.WmiMathMLEditorPalette;
import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;

import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JFrame;

// Every level is delineated by a sub item: the buttons that immediately follow a sub tag
// are restricted to a single palette.
// A level carries:
//		size - the size attribute of the level
//		columns - the number of columns in the palette.
public class WmiMathMLMenuParser {
	
	// fields
	private String menuXML = "";
	private WmiMathMLEditorDocumentView view = null;
	private WmiMathMLEditorButtonMenu buttonMenu = null;
	
	private WmiResourcePackage parserPackage = null;
	private Stack infoStack = null;
	private Stack menuStack = null;
	private int buttonIndex = 0;
	private boolean ignoreSubmenu = false;
	/**
	 * Labels that never become buttons. The list is static, so every parser instance shares it.
	 */
	private static ArrayList ignoreButtons = new ArrayList();

	private static final int DEFAULT_COLUMN_COUNT = 4;	
	private WmiMathMLEditorPalette currentPalette = null;
	
	public static final String PARSER_RESOURCES = "com.tallezo.mathdoc.components.resources.palette.parser";
	
	// element names
	private static final String INCLUDE_ELEMENT = "<incl";
	private static final String TOOLBAR_ELEMENT = "tb";
	private static final String TOOLBAR_END_ELEMENT = "/tb";
	private static final String BUTTON_ELEMENT = "btn";
	private static final String BUTTON_END_ELEMENT = "/btn";
	private static final String SUBMENU_ELEMENT = "sub";
	private static final String SUBMENU_END_ELEMENT = "/sub";
	private static final String SEPARATOR_ELEMENT = "sep/";
	
	// attribute names	
	private static final String SIZE_ATTRIBUTE = "size";
	private static final String COLS_ATTRIBUTE = "cols";
	private static final String TYPE_ATTRIBUTE = "type";
	private static final String CUE_ATTRIBUTE = "cue";
	
	static {
		ignoreButtons.add("HELP");
		ignoreButtons.add("CUT");
		ignoreButtons.add("COPY");
		ignoreButtons.add("PASTE");
		ignoreButtons.add("UNDO");
		ignoreButtons.add("BIGGER");
		ignoreButtons.add("SMALLER");
		ignoreButtons.add("TOOLBOX");
		ignoreButtons.add("CHECKSYNTAX");
	}
	
	public WmiMathMLMenuParser(WmiMenu destMenu, String menuXML, WmiMathMLEditorDocumentView view) {
		this.menuXML = menuXML;
		this.view = view;
		this.infoStack = new Stack();
		this.menuStack = new Stack();
		MenuInfo menuInfo = new MenuInfo();
		// destMenu must be a WmiMathMLEditorButtonMenu, or this cast throws. It is the bottom of
		// menuStack, so top-level buttons land in it.
		menuInfo.menu = (WmiMathMLEditorButtonMenu)destMenu;
		this.menuStack.push(menuInfo);
		this.parserPackage = WmiResourcePackage.getResourcePackage(PARSER_RESOURCES);
	}
	
	public static void main(String[] args) {
		String[] includeTestData = {
			"",
			"<btn></btn>",
			"<incl name=#standard/>",
			"<incl name=\"#standard\"/>",
			"<incl name='#standard'/>",
			"<incl name=#standard>",
			"<incl name=#standard/><incl name=#Greek/>"
		};
		
		
		String[] toolbarTestData = {
			"",
			"<tb></tb>",
			"<tb><btn></btn></tb>",
			"<tb size=s cols=5></tb>",
			"<tb size='w'></tb>",
			"<tb cols=\"3\"></tb>"
		};
		
		String[] buttonTestData = {
			"<tb><btn></btn></tb>",
			"<tb><btn>FENCESPALETTE</btn><sub cols=1><btn>DEFINT</btn></sub></tb>"
		};

		// Picks which of the sample sets above is parsed.
		String[] testData = buttonTestData;
		
		WmiMathMLMenuParser parser = null;
		for(int i=0; i<testData.length; i++) {
			// The parser fills a button menu, and palettes pop up in a window owned by the view's frame.
			WmiMathMLEditorDocumentView view = new WmiMathMLEditorDocumentView();
			new JFrame().getContentPane().add(view);
			parser = new WmiMathMLMenuParser(new WmiMathMLEditorButtonMenu("MathMLEditorContextMenu",
					"com.tallezo.mathdoc.components.resources.palette.Palette", "com/tallezo/mathdoc/components/resources/palette/",
					BoxLayout.LINE_AXIS, view, false, false, testData[i]), testData[i], view);
			parser.parse();
		}
		// The views' caret blink timer would otherwise keep this harness running.
		WmiCaret.cancelTimer();
	}
	
	public void parse() {
		menuXML = processIncludes(menuXML);
			
		// Splitting on both brackets makes tag bodies and the text between tags alternate as
		// tokens. For example, "<tb><btn>X</btn></tb>" gives "", "tb", "", "btn", "X", "/btn", "",
		// "/tb".
		String[] tokens = menuXML.split("[<>]");
				
		int tokenCounter = 0;
		int tokenCount = tokens.length;

		// Text starting with '<' always yields a leading empty token, so blank tokens are skipped
		// before the first tag.
		while(tokenCounter < tokenCount && tokens[tokenCounter].trim().equals("")) {
			tokenCounter++;
		}
		if(tokenCounter >= tokenCount) {
			return;
		}
		
		String token = tokens[tokenCounter];

		// Parsing stops at the first "/tb". Nothing after it is read.
		while(tokenCounter < tokenCount && !token.equals(TOOLBAR_END_ELEMENT)) {
			
			
			// Matching uses startsWith because attributes stay inside the tag token, e.g. "tb
			// size=s cols=5".
			if(token.startsWith(TOOLBAR_ELEMENT)) {
				parseToolbar(token);
			} else if(token.startsWith(BUTTON_ELEMENT)) {
				// The token after a "btn" tag is the button's label. Advancing onto it here means
				// the main loop does not treat the label as a tag.
				tokenCounter++;
				String nextToken = tokens[tokenCounter];
				
				parseButton(tokens, tokenCounter, token, nextToken);
			} else if(token.startsWith(SUBMENU_ELEMENT)) {
				parseSubMenu(token);
			} else if(token.startsWith(SUBMENU_END_ELEMENT)) {
				parseSubMenuEnd();
			} else if(token.startsWith(BUTTON_END_ELEMENT)) {
				// Do nothing
			} else if(token.startsWith(SEPARATOR_ELEMENT)) {
				addSeparator();
			}
			
			
			tokenCounter++;

			while(tokenCounter < tokenCount &&
				tokens[tokenCounter].trim().equals("")) {
				tokenCounter++;
			}
		
			token = tokens[tokenCounter];
		}
	}
	
	// process with includes to expand includes
	public String processIncludes(String originalXML) {
		boolean done = false;
		StringBuffer newXML = new StringBuffer(originalXML);
		
		int startIndex = 0;
		int nameIndex = 0;
		int endIndex = 0;
		while(!done) {
			startIndex = newXML.indexOf(INCLUDE_ELEMENT, startIndex);
			nameIndex = newXML.indexOf("=", startIndex);
			endIndex = newXML.indexOf(">", startIndex);
			
			String name = "";
			if(startIndex >= 0 && endIndex >= 0) {
				// The name runs from the first '=' to the closing '>'. For example,
				// "\"#standard\"/" loses its quotes, then '#', then '/', leaving "standard".
				name = newXML.substring(nameIndex+1, endIndex);				
				name = stripQuotes(name.trim());
				
				if(name.startsWith("#")) {
					name = name.substring(1);
				}
				
				if(name.endsWith("/")) {
					name = name.substring(0, name.length()-1).trim();
				}
				
				String include = parserPackage.getStringForKey(name);				
				if(include != null) {
					// Deletes through endIndex + 1 so the closing '>' goes too.
					newXML.delete(startIndex, (endIndex + 1));
					newXML.insert(startIndex, include);
				} else {
					// An unknown name is left in place, and the search resumes after it rather
					// than finding it again.
					startIndex = endIndex;
				}
			} else {
				done = true;
			}
		}
				
		return newXML.toString();
	}
	
	/**
	 * Removes every quote character, not only the ones at the ends.
	 */
	private String stripQuotes(String attr) {
		String newAttr = "";
		
		newAttr = attr.replaceAll("\"", "");
		newAttr = newAttr.replaceAll("'", "");
		
		return newAttr;
	}
	
	/********************************************** Toolbar and Element Parsers *****************************************************/
	
	public void parseToolbar(String element) {
		
		StringTokenizer tokenizer = new StringTokenizer(element);
		LevelInfo info = new LevelInfo();
				
		String token = "";
		int equalsIndex = 0;
		String attribute = "";
		String value = "";
		while(tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			equalsIndex = token.indexOf("=");
			if(equalsIndex >= 0) {
				attribute = token.substring(0, equalsIndex).trim();
				value = token.substring(equalsIndex+1).trim();
				
				if(attribute.equals(SIZE_ATTRIBUTE)) {
					info.size = stripQuotes(value);
				} else if(attribute.equals(COLS_ATTRIBUTE)) {
					try {
						int cols = Integer.parseInt(stripQuotes(value));
						info.cols = cols;
					} catch(NumberFormatException e) {
						info.cols = DEFAULT_COLUMN_COUNT;
					}
				}
			}
		
		}

		infoStack.push(info);
	}
	
	/**
	 * label is the token after the btn tag. A label of "/btn" means an empty button, which is
	 * ignored. While ignoreSubmenu is set, every button is skipped until the next "/sub".
	 */
	public void parseButton(String[] tokens, int tokenCounter, String element, String label) {
		if (!label.equals(BUTTON_END_ELEMENT) && !ignoreSubmenu) {
			StringTokenizer tokenizer = new StringTokenizer(element);
					
			String token = "";
			int equalsIndex = 0;
			String attribute = "";
			String value = "";
			String type = "";
			String cue = "";
			while (tokenizer.hasMoreTokens()) {
				token = tokenizer.nextToken();
				equalsIndex = token.indexOf("=");
				if (equalsIndex >= 0) {
					attribute = token.substring(0, equalsIndex).trim();
					value = token.substring(equalsIndex + 1).trim();

					if (attribute.equals(TYPE_ATTRIBUTE)) {
						type = stripQuotes(value).trim();
					} else if (attribute.equals(CUE_ATTRIBUTE)) {
						cue = stripQuotes(value).trim();
					}
				}
			}
	
			// three after - skip blank entries
			int nextTokenCounter = tokenCounter + 3;
			String nextToken = tokens[nextTokenCounter];
			while(nextToken.trim().equals("")) {
				nextToken = tokens[++nextTokenCounter];
			}
			
			// Requires an open tb or sub level. Otherwise peek throws EmptyStackException.
			LevelInfo info = (LevelInfo)infoStack.peek();
			WmiMathMLEditorButtonMenu currentMenu = ((MenuInfo)menuStack.peek()).menu;
			
			// Decide if the current button is actually a part of the menu (a sub menu button/cue) or just a regular button.
			// since the last entry was a sub element, this is a menu button
			if(info.newLevel && !ignoreButtons.contains(label)) {
				
				// If the next item is not another button, we need a new menu.
				if(nextToken.startsWith(SUBMENU_ELEMENT)) {
					WmiMathMLEditorButtonMenu menu = 
						new WmiMathMLEditorButtonMenu("MathMLEditorContextMenu",
								"com.tallezo.mathdoc.components.resources.palette.Palette", 
								"com/tallezo/mathdoc/components/resources/palette/", 
								BoxLayout.LINE_AXIS,
								this.view,
								false,
								false,
								"");
									
					// This is the previously created menu
					currentMenu = ((MenuInfo)menuStack.peek()).menu;
									
					// Replace the palette created for the top-level menu with the newly created menu
					currentMenu.replacePaletteWithMenu(menu, this.view);
					
					// This new menu is in at the current level.
					MenuInfo menuInfo = new MenuInfo();
					menuInfo.menu = menu;
					menuStack.push(menuInfo);
									
					// New level is now simply a menu
					info.isMenu = true;
					info.newLevel = false;
					
					// currentPalette is the palette made by the button that opened this sub.
					ArrayList nameList = this.currentPalette.getOriginalNameList();
					ArrayList tooltipList = this.currentPalette.getTooltipList();
					
					for(int i=0; i<nameList.size(); i++) {
						menu.createMenuItemButton(nameList.get(i).toString(), this.parserPackage, tooltipList.get(i).toString());
					}
					
					// The new menu shares the window of the menu it sits in.
					menu.buttonMenuWindow = currentMenu.buttonMenuWindow;
					WmiMathMLEditorPalette newPalette = menu.createMenuButton(label, this.parserPackage, cue);
					info.palette = newPalette;
					this.currentPalette = newPalette;
				} else {
					// A plain button at a palette level is appended at buttonIndex, which counts
					// the buttons for configureSize.
					WmiMathMLEditorPalette currentPalette = info.palette;
					// config current level's palette up to this point
					currentPalette.setColumnCount(info.cols);
					// configure current palette with first element (so we only create it when required)
					currentPalette.addItem(label, this.parserPackage, buttonIndex, cue);
					buttonIndex++;
				}
			} else {
				// This branch is creating the palette if required
									
				// A button followed by a sub opens a palette, which parseSubMenu then records for
				// the new level. Otherwise it is a simple menu item.
				if(!ignoreButtons.contains(label)) {
					buttonIndex = 0;
					if (nextToken.startsWith(SUBMENU_ELEMENT)) {					
						info.palette = currentMenu.createMenuButton(label, this.parserPackage, cue);
						this.currentPalette = info.palette;
					} else {
						currentMenu.createMenuItemButton(label, this.parserPackage, cue);
					}
				} else {
					if (nextToken.startsWith(SUBMENU_ELEMENT)) {
						// An ignored button's whole submenu is skipped until its closing tag.
						ignoreSubmenu = true;
					}

				}
									
				value = info.size;
			}
		}
		
	}
		
	
	private boolean isBottomMenu(String[] tokens, int tokenCounter) {
		// start before the current token (subtract our look ahead), until we get to the next /sub, if we hit a sub, we are not a the bottom
		boolean isBottomMenu = true;
		if(tokens[tokenCounter-7].startsWith(SUBMENU_ELEMENT)) {
			return false;
		}
		
		int counter = tokenCounter;
		
		while(!tokens[counter].equals(SUBMENU_END_ELEMENT)) {
			if(tokens[counter].startsWith(SUBMENU_ELEMENT)) {
				isBottomMenu = false;
			}
			counter++;
		}
		
		return isBottomMenu;
	}
	
	
	/**
	 * Columns default to DEFAULT_COLUMN_COUNT. The level starts as a palette holding whatever the
	 * previous button created.
	 */
	public void parseSubMenu(String element) {
		// Reset button count since we are at the start of a palette
		buttonIndex = 0;
		
		StringTokenizer tokenizer = new StringTokenizer(element);
		LevelInfo info = new LevelInfo();
		
		info.newLevel = true;
		info.palette = ignoreSubmenu ? null : this.currentPalette;
		
		String token = "";
		int equalsIndex = 0;
		String attribute = "";
		String value = "";
		while(tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken();
			equalsIndex = token.indexOf("=");
			if(equalsIndex >= 0) {
				attribute = token.substring(0, equalsIndex).trim();
				value = token.substring(equalsIndex+1).trim();
				
				if(attribute.equals(SIZE_ATTRIBUTE)) {
					info.size = stripQuotes(value);
				} else if(attribute.equals(COLS_ATTRIBUTE)) {
					try {
						int cols = Integer.parseInt(stripQuotes(value));
						info.cols = cols;
					} catch(NumberFormatException e) {
						info.cols = DEFAULT_COLUMN_COUNT;
					}
				}
			}
		
		}

		// sub is processed as soon as we hit it
		infoStack.push(info);
	}

	/**
	 * Undoes one level. Menu levels also pop menuStack. Palette levels are sized by their column
	 * count and the number of buttons added.
	 */
	public void parseSubMenuEnd() {
		LevelInfo info = (LevelInfo)infoStack.pop();
		
		// if this is a menu, then pop the current menu off of the menu stack
		if(info.isMenu) {
			menuStack.pop();
		} else {
			// else if there is still a palette, configure its size
			if(info.palette != null) {
				WmiMathMLEditorPalette palette = info.palette;
								
				palette.configureSize(info.cols, buttonIndex);
			}
		}
		this.ignoreSubmenu = false;
		buttonIndex = 0;
	}

	public void addSeparator() {}
	

	/**
	 * One entry per open tb or sub.
	 */
	private class LevelInfo {
		String size = "";
		int cols = DEFAULT_COLUMN_COUNT;
		
		boolean newLevel = false;
		
		WmiMathMLEditorPalette palette = null;
		
		boolean isMenu = false;
	}
	
	private class MenuInfo {
		WmiMathMLEditorButtonMenu menu = null;		
	}
	
}
