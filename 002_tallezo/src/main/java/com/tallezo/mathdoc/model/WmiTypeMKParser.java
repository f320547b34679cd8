package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.FunctionDagFactory;

/**
 * Class that converts a typeMK string of nested Typesetting function calls into
 * MathML markup.
 */
public class WmiTypeMKParser {

	private static void recursiveParse(StringBuffer input, StringBuffer output) throws Exception {
		
		String strArgs = null;
		String strContent = null;
		
		int nextOpenParen = input.indexOf("(");
		// If no '(' remains, nextOpenParen is -1 and substring throws. parse catches this and
		// returns null.
		String tag = input.substring(0, nextOpenParen);
		if (FunctionDagFactory.getSpecialFunction("Typesetting:-" + tag) != null) {

			input.delete(0, nextOpenParen + 1);
			
			if (input.charAt(0) == ')') {
				output.append("<" + tag + "/>");
				input.deleteCharAt(0);
				return;
			}
		
			output.append("<" + tag);
			int startTagEnd = output.length();

			while (true) {
				
				// A quoted content string is passed over, so its ( ) and , are text.
				int from = input.charAt(0) == '"' ? input.indexOf("\"", 1) : 0;
				int nextCloseParen = input.indexOf(")", from);
				int nextComma = input.indexOf(",", from);
				nextOpenParen = input.indexOf("(", from);
				// A '(' before the next ')' starts a nested call. The start tag is closed first if
				// it is still open.
				if (nextOpenParen < nextCloseParen && nextOpenParen >= 0) {
					if (output.length() > 0 && output.charAt(output.length() - 1) != '>') {
						output.append(">");
					}
					recursiveParse(input, output);					
				} else {
					
					
					int strStart = nextCloseParen;
					if (nextComma >= 0 && nextComma < nextCloseParen) {
						strStart = nextComma;
					}
					strContent = input.substring(0, strStart);
					
					// get rid of the quotes surrounding strings
					if (strContent.charAt(0) == '"'
						&& strContent.charAt(strContent.length()-1) == '"') {
						strContent = strContent.substring(1, strContent.length() - 1);
					} else if (strContent.indexOf('=') > 0) {
						// an attribute in the content's place (mspace(width="1em")) is left for the start tag
						strContent = null;
						strStart = 0;
					}
					input.delete(0,  strStart);

					nextCloseParen = input.indexOf(")");
					// Text between the content and the next ')' goes inside the start tag, with
					// commas turned into spaces.
					if (nextCloseParen > 0) {

						strArgs = input.substring(0, nextCloseParen);
						
						// change the commas to spaces since that's how arguments are separated in xml;
						// a comma inside a quoted value (separators=",") is kept
						strArgs = strArgs.replaceAll(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", " ");
					}
					
					int offset = input.indexOf(")");
					input.delete(0, offset);
					
					// attributes after nested elements go into the start tag, closed by then
					if (strArgs != null && output.length() > startTagEnd)
						output.insert(startTagEnd, " " + strArgs);
					else if (strArgs != null)
						output.append(" " + strArgs + ">");
					else
						output.append(">");
					
					if (strContent != null) {
						output.append(strContent);
					}
				}
                       
				int num1 = input.indexOf(")");
				int num2 = input.indexOf(",");

				// If no comma comes before the next ')', the call is finished. The ')' is consumed
				// and the element closed.
				if (num2 >= num1 || num2 == -1) {
					
					// get rid of parenthesis
					input.delete(0, 1);
					output.append("</" + tag + ">");
					
					return;
				}
				
				// get rid of comma
				input.delete(0, input.indexOf(",") + 1);
			}
			
		} else {
			throw new Exception();
		}
    }
	
	/**
	 * Input has to start with '#'. Anything else, including an empty string or any parse failure,
	 * gives null, because exceptions are swallowed.
	 */
	public static String parse(String str) {

		String ret = null;
		if (str.length() > 0 && str.charAt(0) == '#') {
			
			StringBuffer input = new StringBuffer(str);
			StringBuffer output = new StringBuffer();

			// get rid of the '#'
			input.deleteCharAt(0);
			
			try {
				recursiveParse(input, output);
				ret = output.toString();				
			} catch (Exception e) {
			}
		}
		return ret;
	}

	
	public static void main(String[] args) {
		String str = "#mscripts(mi(\"A\"),none(),none(),none(),none(),none(),mi(\"b\"))";
		System.out.println(parse(str));
	}
}
