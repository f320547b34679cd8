package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.io.IOException;
import java.util.HashMap;

/**
 * Templates for Typesetting commands.
 *
 */
public class TypesettingTemplate implements SpecialFunctionTemplate {
	/**
	 * Keyed by the full function name. A null value marks a recognised command with no template;
	 * apply returns null for it just as it does for an unknown name.
	 */
	protected static HashMap templateMap = new HashMap();
	
	
	@Override
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args){
		LayoutBox resultBox =null; 
		// The lookup key is the data of child 0 of function.
		String name = function.getChild(0).getData();
		
		SpecialFunctionTemplate inTemplate = (SpecialFunctionTemplate)templateMap.get(name);
		if (inTemplate != null) {
			resultBox = inTemplate.apply(formatter, function, args);
		}
		return resultBox;
	}

// Layout the mfrac Typesetting command. The numerator and denominator are taken from the
// first two positional arguments.
	private static class MFracTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox resultBox = null;
			// Needs at least two positional arguments; fewer throws
			// ArrayIndexOutOfBoundsException.
			LayoutBox num = DagBuilder.createLayout(formatter,args[0]);
			LayoutBox denom = DagBuilder.createLayout(formatter,args[1]);
			num.applyLayout();
			denom.applyLayout();
			
// Check the parameter list for a bevelled equation; any value other than false selects
// the bevelled form.
			int mode = DivideTemplate.LAYOUT_STACK;
			// Every argument is scanned. Once any bevelled value other than "false" is seen, mode
			// stays 1, and a later bevelled = false does not reset it.
			for (int i = 0; i < args.length; i++) {
				Dag child = args[i];
				if (DagUtil.isEquation(child) && DagUtil.isNameNamed(child.getChild(0), "bevelled")) {
					String modeVal = child.getChild(1).getData();
					// The comparison is exact and case-sensitive, so "False" also selects the
					// bevelled form.
					if (!modeVal.equals("false")) {
						mode = DivideTemplate.LAYOUT_INLINE;
					}
				}
			}
			
			resultBox = DivideTemplate.apply(formatter, num, denom, mode);
			resultBox.applyLayout();
			return resultBox;
		}
		
	}
// Layout the mi Typesetting command.
	private static class MITemplate implements SpecialFunctionTemplate{
		private static NameDagFactory NAME_FAC = new NameDagFactory();
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox nameBox =null;
			Dag name = args[0];
			
// the name dag factory does all the work for us 
			nameBox = NAME_FAC.createLayout(formatter , name);
			nameBox.applyLayout();
			return nameBox;
		}
		
	}
	
// Layout the mrow Typesetting command. Attributes are ignored and empty mi children are skipped.
	private static class MRowTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			InlineLayoutBox resultBox = null;
			resultBox = new InlineLayoutBox();
			for (int i = 0; i < args.length; i++) {
                // Only function-valued arguments are laid out, so attribute equations are dropped.
                // An mi whose first child has empty data is skipped as well.
                if (DagUtil.isFunction(args[i]) && !(DagUtil.isFunctionNamed(args[i],"Typesetting:-mi") && args[i].getChild(0).getData().length() == 0)) {
                    LayoutBox box = DagBuilder.createLayout(formatter, args[i]);
                    resultBox.addChild(box);
				}
			}
			resultBox.applyLayout();
			return resultBox;
		}
	}
	
// Layout the mn Typesetting command. Pretty much just put the value of mn up as the result.
	private static class MNTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox numberBox =null;
			Dag data = args[0];
			String text = data.getData();
			numberBox = NotationLayoutBox.createCustomBox(formatter, text , NotationLayoutBox.FONT_NUMERIC);
			return numberBox;
		}
	}
	
// Layout the mo Typesetting command. Pretty much just put the value of mo up as the result,
// with a few entities replaced by plain text.
	private static class MOTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox opBox =null;
			Dag data = args[0];
			String text = data.getData();
			text = substituteEntities(text);
			opBox = NotationLayoutBox.createCustomBox(formatter, text , NotationLayoutBox.FONT_OPERATOR);
			return opBox;
		}
		
		private String substituteEntities(String input){
			String output = input;
			// Matching is on the whole string. Any other entity just loses its delimiters:
			// "&alpha;" becomes "alpha", and "&;" becomes an empty string.
			if (output.equals("&InvisibleTimes;")) {
				output = " ";
			}
			else if (output.equals("&plus;")) {
				output = " + ";	
			}
			else if (output.equals("&CenterDot;")) {
				output = " * ";
			}
			else if (output.equals("&minus;")) {
				output = " - ";
			}
			else if (output.startsWith("&") && output.endsWith(";")) {
				output = output.substring(1);
				output = output.substring(0, output.length() - 1);
			}
			
			return output;
		}
		
	}
// Layout the mspace Typesetting command as a single blank space.
	private static class MSpaceTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox spcBox =null;
			spcBox = NotationLayoutBox.createCustomBox(formatter, " " , NotationLayoutBox.FONT_OPERATOR);
			return spcBox;
		}
	}
// Layout the msqrt Typesetting command. The root template does the work.
	private static class MSqrtTemplate implements SpecialFunctionTemplate{
		/**
		 * One RootTemplate instance serves every msqrt call, and the whole function dag is passed
		 * on to it unchanged.
		 */
		private static RootTemplate ROOT_FAC = new RootTemplate(); 
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox rootBox =null;
			// Nothing to do but pass this dag on
			rootBox = ROOT_FAC.apply(formatter, function, args);
			rootBox.applyLayout();
			return rootBox;
		}
	}
	
// Layout the mtext Typesetting command. Also the base class for ms, which wraps
// the text in quotes.
	private static class MTextTemplate implements SpecialFunctionTemplate{
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args){
			LayoutBox textBox = null;
			// The wrapper is empty for mtext and a double quote for ms, so ms with data abc shows
			// "abc" with the quotes.
			StringBuffer buf = new StringBuffer(getStringWrapperChar());
			buf.append(args[0].getData());
			buf.append(getStringWrapperChar());
			textBox = NotationLayoutBox.createCustomBox(formatter, buf.toString() , NotationLayoutBox.FONT_STRING);
			return textBox;
		}
		protected String getStringWrapperChar(){return "";}
		
	}

	
// Layout the ms Typesetting command. Pretty much just put quoted value of ms up as the result.
	private static class MSTemplate extends MTextTemplate{
		@Override
		protected String getStringWrapperChar(){
			return "\"";
		}
	}
// Layout the msub Typesetting command. This comes with positional parameters. So all we have to
// do is convert these into a table ref and let the layout factory deal with it.
// Attributes will be ignored
	private static class MSubTemplate implements SpecialFunctionTemplate {
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args){
			LayoutBox resultBox =null; 
			// The base and subscript become a table reference so that SubScriptTemplate lays it
			// out like any indexed name.
			Dag tableRef = DagUtil.createTableRefDag(args[0],args[1]);
			resultBox = SubScriptTemplate.apply(formatter, tableRef); 
			return resultBox;
		}
	}
	
// Layout the msup Typesetting command. This comes with positional parameters. So we can use
// the power command with all it's special casing.
// Attributes will be ignored
	private static class MSupTemplate implements SpecialFunctionTemplate {
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args){
			LayoutBox powerResult = null; 		
			LayoutBox baseBox = DagBuilder.createLayout(formatter,args[0]);
			LayoutBox powBox = DagBuilder.createLayout(formatter,args[1]);
			powerResult = PowerTemplate.apply(formatter, baseBox, powBox);
			return powerResult;
		}
	}

// Layout the mfenced Typesetting commands. These come with an equational form for the brackets
// to use.
	private static class MFencedTemplate implements SpecialFunctionTemplate {
		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args){
			InlineLayoutBox resultBox = null;
			LayoutBox finalBox = null;
			resultBox = new InlineLayoutBox();
			String leftBracket = "(";
			String rightBracket = ")";
			// Function arguments form the content. The open and close equations replace the
			// default brackets, and the last one of each wins; other arguments are ignored.
			for (int i = 0; i < args.length; i++) {
				if (DagUtil.isFunction(args[i])) {
					LayoutBox box = DagBuilder.createLayout(formatter, args[i]);
					resultBox.addChild(box);
				}
				else if (DagUtil.isEquation(args[i])) {
					if (args[i].getChild(0).getData().equals("open")) {
						leftBracket = args[i].getChild(1).getData(); 	
					}
					else if (args[i].getChild(0).getData().equals("close")) {
						rightBracket = args[i].getChild(1).getData(); 	
					}
				}
			}
			int leftID = getIDForBracketChar(leftBracket, true); 
			int rightID = getIDForBracketChar(rightBracket, false); 
			finalBox = BracketTemplate.apply(formatter, resultBox, leftID, rightID);
			return finalBox;
		}
		/** This method converts between mfenced open close attribute strings and bracket ids */
		private int getIDForBracketChar(String character, boolean open){
			// An unrecognised string on either side, including "(" and an empty open string, gets
			// this id. An empty close string gets the same id as ")".
			int bracketID = NotationLayoutBox.NB_VLPAREN;
			if (character.equals(")")) {
				bracketID = NotationLayoutBox.NB_VRPAREN;
			}
			else if (character.equals("[")) {
				bracketID = NotationLayoutBox.NB_VLBRACKET;
			}
			else if (character.equals("]")) {
				bracketID = NotationLayoutBox.NB_VRBRACKET;
			}
			else if (character.equals("{")) {
				bracketID = NotationLayoutBox.NB_VLBRACE;
			}
			else if (character.equals("}")) {
				bracketID = NotationLayoutBox.NB_VRBRACE;
			}
			else if(character.length() == 0 && !open){
				bracketID = NotationLayoutBox.NB_VRPAREN;				
			}
			return bracketID;
		}
	}
	public static class MPrintslashTemplate implements SpecialFunctionTemplate {

		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			// Only the function dag is used; args is not read.
			Dag dag = DagUtil.getDisplayDataFromPrintslash(function);            
			return DagBuilder.createLayout(formatter, dag);
		}

	}

	public static class MVerbatimTemplate implements SpecialFunctionTemplate {

		@Override
		public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
			LayoutBox box = null;
			String dotm = args[0].getData();
			try{
				// The data of args[0] is parsed as a dag; if parsing throws IOException, the
				// method returns null.
				Dag dag = DagBuilder.createDag(dotm);
				box = DagBuilder.createLayout(formatter, dag);
			}catch(IOException e){}

			return box;
		}

	}

	

// Add to our template map all the commands supported by the registry and
// associate them with the correct templates.
// Some we will ignore. Namely the mstyle variety.
	static{
		// All templates are created once when the class loads and are shared by every call through
		// apply.
		templateMap.put("Typesetting:-mfrac", new MFracTemplate());
		templateMap.put("Typesetting:-mi", new MITemplate()); 
		templateMap.put("Typesetting:-mmultiscripts", null);
		templateMap.put("Typesetting:-mscripts", null);
		templateMap.put("Typesetting:-mn", new MNTemplate());
		templateMap.put("Typesetting:-mo", new MOTemplate());
		templateMap.put("Typesetting:-mover", null);
		templateMap.put("Typesetting:-mambiguous", null);
		templateMap.put("Typesetting:-maction", null);
		templateMap.put("Typesetting:-mroot", null);
		templateMap.put("Typesetting:-mrow", new MRowTemplate());
		templateMap.put("Typesetting:-mspace", new MSpaceTemplate());
		templateMap.put("Typesetting:-msqrt", new MSqrtTemplate());
		templateMap.put("Typesetting:-ms", new MSTemplate());
		templateMap.put("Typesetting:-mstyle", null);
		templateMap.put("Typesetting:-msub", new MSubTemplate());
		templateMap.put("Typesetting:-msubsup", null);
		templateMap.put("Typesetting:-msup", new MSupTemplate());
		templateMap.put("Typesetting:-mtext", new MTextTemplate());
		templateMap.put("Typesetting:-merror", null);
		templateMap.put("Typesetting:-munder", null); // See mover 
		templateMap.put("Typesetting:-mphantom", null);
		templateMap.put("Typesetting:-munderover", null); // See mover
		templateMap.put("Typesetting:-mprescripts", null);
		templateMap.put("Typesetting:-none", null); // only applicable in mprescripts which is null
		templateMap.put("Typesetting:-mfenced", new MFencedTemplate());
		templateMap.put("Typesetting:-mtable", null);
		templateMap.put("Typesetting:-mtr", null); // see mtable
		templateMap.put("Typesetting:-mtd", null); // see mtable
		templateMap.put("Typesetting:-mprintslash", new MPrintslashTemplate());
		templateMap.put("Typesetting:-mparsed", null);
		templateMap.put("Typesetting:-mverbatim", new MVerbatimTemplate());
	}		

}
