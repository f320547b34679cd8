package applets.twodeeeditor;

import com.tallezo.applets.MathMLEditor;

import java.net.URLDecoder;

/**
* The mathEditor is a wrapper applet class used
* extended to get the MathML of our Math Editor
* and tailor it to our needs.
*/

public class mathEditor extends MathMLEditor {

	private static final String empty = "<math xmlns='http://www.w3.org/1998/Math/MathML'><mstyle fontfamily='Times New Roman' mathsize='12' mathcolor='#000000' veryverythinmathspace='0.0555556em' verythinmathspace='0.111111em' thinmathspace='0.166667em' mediummathspace='0.222222em' thickmathspace='0.277778em' verythickmathspace='0.333333em' veryverythickmathspace='0.388889em' scriptlevel='0' scriptsizemultiplier='0.71' scriptminsize='8.0pt'><mrow></mrow></mstyle></math>";
	
    /**
     * If the editor throws, s stays empty and an empty answer is returned.
     */
    public String getResponse() {
    	String s = "";
    	try {
    		s = this.getPresentationMathML();
    	} catch (Exception e) {
    		// do nothing
    	}
    	if (s.equals(empty)) {
        	return "";
        } else if (s.replaceAll("<mi[^>]*></mi>|</?mrow>|\\s","").equals(empty.replaceAll("</?mrow>|\\s",""))) {
        	// Deleting everything leaves one empty identifier, written <mi></mi>, in a row or (initial value without one) not.
        	return "";
        } else {
        	return s;
    	}
    }
    
    public static String unescape(String s) { 
        return URLDecoder.decode( s );
    }

}
