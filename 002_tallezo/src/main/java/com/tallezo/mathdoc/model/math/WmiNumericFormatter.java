/*
 * Lays a numeric Dag out according to a format string made of ';'-separated sections or bracketed
 * conditions, '#', '0' and '?' digit placeholders, grouping and scaling commas, '%', exponent
 * markers, '{n}' repetition, quoted literals and bracketed colour or separator tokens. format
 * drives the whole path: it resets the output separators, splits the Dag into digit strings plus a
 * power-of-ten exponent, picks a section, then scales, normalizes and rounds the value, and
 * finally rewrites the fraction and integer digit strings in place. The inner WmiFormattedNumeric
 * reads the outer dot and displaydot fields, so one formatter instance carries per-call state
 * between these steps.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;

import java.math.BigDecimal;

public class WmiNumericFormatter {

    /**
     * Caps how many characters a single '{n}' may add in expandFormattingString.
     */
    private static final int MAX_EXPANDED_DIGITS = 100000;
 
    /**
     * Decimal point as it is recognised in format strings and in digit text taken from the Dag;
     * only displaydot is ever written to output.
     */
    private String dot = ".";
    /**
     * Decimal point written to output; reset to defaultdisplaydot at the start of every format
     * call and replaceable for the rest of that call by a [sepXY] token.
     */
    private String displaydot;
    private String defaultdisplaydot;

    /**
     * Comma as it is recognised in format strings, for grouping and scaling; displaycomma is what
     * gets written between digit groups.
     */
    private String comma = ",";
    private String displaycomma;
    private String defaultdisplaycomma;

    public WmiNumericFormatter(){
        this(".",",");
    }
    
    /**
     * These arguments set only the output symbols; the symbols recognised in format strings stay
     * '.' and ','.
     */
    public WmiNumericFormatter(String dot,String comma){
        defaultdisplaydot=dot;
        defaultdisplaycomma=comma;
        displaydot=defaultdisplaydot;
        displaycomma=defaultdisplaycomma;
    }

    /**
     * Returns null when the chosen section is empty, for example when no conditional section
     * matches. The steps must keep this order: scaling changes the exponent before normalization,
     * and rounding runs before formatRight and formatLeft because a carry can lengthen the integer
     * digits and because those two replace the digit strings with text that also holds literals.
     * Example: a value split as pre "1234", post "567" with "#,##0.00" rounds to post "57" and
     * ends as "1,234.57".
     */
    public WmiFormattedNumeric format(Dag n,String fmt){
        // Reset on every call so a [sep..] token from an earlier call does not carry over.
        displaydot=defaultdisplaydot;
        displaycomma=defaultdisplaycomma;
        WmiFormattedNumeric N=splitNumeric(n);
        // N is passed so that a separate negative section can clear its sign flag.
        fmt=getFormatter(n,fmt,N);
        if (fmt.length()==0)
            return null;
        int i;
        // Bracket tokens at the very start of the section are applied here; an unclosed '[' ends
        // the loop and the rest stays as format text.
        while (fmt.length()>0 && fmt.charAt(0)=='['){
            i=fmt.indexOf("]");
            if (i==-1)
                break;
            processSpecial(N,fmt.substring(1,i));
            fmt=fmt.substring(i+1);
        }
        
        // Example: "0.0{4}" becomes "0.0000".
        fmt=expandFormattingString(fmt);
        
        // A rational has no digit strings yet; it is divided out to as many decimals as the
        // section asks for, and the resulting decimal numeric replaces N.
        if (N.isRational()){
            int i1=indexOf(fmt,dot);
            int digits=0;
            if (i1!=-1){
                digits=countDecimals(fmt,i1+1);
            }
            N=N.approximateRational(digits);
        }
        
        // Example: "0.0%" gives +2, so 0.125 is shown as 12.5; "#,##0,," gives -6, so the value is
        // shown in millions.
        int s=scale(fmt);
        if (s!=0){
            N.setExponent(N.getIntegerExponent() + s);
        }

        // i1 marks the end of the integer part of the format (the string end when there is no
        // dot); rstart is where the fractional part begins.
        int i1=indexOf(fmt,dot);
        int rstart=i1+1;
        boolean hasdot=true;
        if (i1==-1){
            hasdot=false;
            i1=fmt.length();
            rstart=i1;
        }
        // Makes getDigits append a bare point when the section has a dot but no fraction digits
        // remain.
        N.setForceDot(hasdot);

        // Markers are searched outside quotes, in this fixed order, and the first form found is
        // used.
        int j=indexOf(fmt,"E+");
        if (j==-1) 
            j=indexOf(fmt,"E-");
        if (j==-1) 
            j=indexOf(fmt,"e+");
        if (j==-1)
            j=indexOf(fmt,"e-");
        if (j==-1){
            // With no exponent marker all digits are shifted to exponent zero, so the whole value
            // sits in the two digit strings.
            N.normalize(0);
        } else {
            // When the dot lies after the marker, the integer part is cut at the marker instead.
            if (i1>j)
                i1=j;
            rstart=j;
            // Placeholders before the marker set the exponent step: "0.00E+0" gives 1 (one integer
            // digit), "##0.0E+0" gives 3 (exponents in multiples of three).
            int nleft=countLeftDigits(fmt,i1-1);
            // "E+0" alone still yields one integer digit, while ".00E+0" keeps 0 and places every
            // digit after the point.
            if (nleft==0 && hasdot==false)
                nleft=1;
            N.normalizeMultiples(nleft);
        }

        if (hasdot==false){
            // No dot: round to a whole number and format only what follows the integer part, an
            // exponent section or nothing.
            N.roundToDecimals(0);
            formatRight(fmt,N,rstart);
        } else {
            // Fraction placeholders after the dot, leaving out any in an 'E+'/'E-' section, set
            // the rounding position.
            int dd=countDecimals(fmt,i1+1);
            N.roundToDecimals(dd);
            formatRight(fmt,N,i1+1);
        }

        // Runs last so it sees premantissa after any carry from rounding.
        formatLeft(fmt, N, i1-1);
        return N;
    }
    
    /**
     * Expands each '{n}' into n copies of the character just before it; that character is already
     * copied once, so n-1 more are added. Braces are found even inside quotes. A count that does
     * not parse, is 1 or less, exceeds MAX_EXPANDED_DIGITS+1, or has no closing '}' stops the
     * expansion there, and the result holds only what was built up to that point.
     */
    private String expandFormattingString(String fmt){
        StringBuffer sb=new StringBuffer();
        if (fmt.length()==0)
            return fmt;
        // Copying the first character up front means '{' is searched from index 1, so charAt(i-1)
        // always exists.
        sb.append(fmt.charAt(0));
        for (int k=1;k<fmt.length();){
            int i=fmt.indexOf("{",k);
            if (i==-1) {
                sb.append(fmt.substring(k));
                break;
            }
            sb.append(fmt.substring(k,i));
            int j=fmt.indexOf("}",i+1);
            if (j==-1)
                break;
            char d=fmt.charAt(i-1);
            String ns=fmt.substring(i+1,j);
            try {
                int n=Integer.valueOf(ns).intValue()-1;
                if (n<=0 || n>MAX_EXPANDED_DIGITS)
                    break;
                for (int q=0;q<n;q++)
                    sb.append(d);
            } catch (NumberFormatException x){
                break;
            }
            k=j+1;
        }
        fmt=sb.toString();
        return fmt;
    }
    
    /**
     * Counts '#', '0' and '?' from index i back to the start, skipping quoted text; a negative i
     * gives 0.
     */
    private int countLeftDigits(String fmt, int i){
        boolean inquote=false;
        int n=0;
        while (i>=0) {
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                --i;
                continue;
            }
            if (!inquote){
                if (c=='#' || c=='0' || c=='?'){
                n++;
                }
            }
            --i;
        }
        return n;
    }
    
    /**
     * Counts placeholders from i to the end outside quotes, but skips an exponent section: on 'E'
     * followed by a sign and a placeholder it jumps past the next unquoted 'E', or stops if there
     * is none. Only upper-case 'E' is recognised here.
     */
    private int countDecimals(String fmt, int i){
        boolean inquote=false;
        int n=0;

        for (;i<fmt.length();i++){
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                continue;
            }
            if (!inquote){
                if (c=='E' && i<fmt.length()-2){
                    int t1=fmt.charAt(i+1);
                    int t2=fmt.charAt(i+2);
                    if ((t1=='+' || t1=='-') && (t2=='#' || t2=='0' || t2=='?')) {
                        int j=indexOf(fmt,"E",i+2);
                        if (j==-1)
                            break;
                        i=j;
                        continue;
                    }
                }
                if (c=='#' || c=='0' || c=='?'){
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Rewrites postmantissa by walking the format from i: each placeholder takes the next fraction
     * digit, and once they run out '0' adds "0", '?' a space and '#' nothing. Commas are ignored,
     * "_x" becomes one space, bracket tokens are applied, an exponent section goes to
     * formatExponent, and other or quoted characters are copied, so the result mixes digits with
     * literal suffix text. Fraction digits beyond the placeholders are not written; format has
     * already rounded to that count.
     */
    private void formatRight(String fmt, WmiFormattedNumeric N, int i){
        StringBuffer sb=new StringBuffer();
        String rm=N.getPostMantissa();
        int k=0;
        boolean inquote=false;
        for (;i<fmt.length();){
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                i++;
                continue;
            }
            if (!inquote){
                if (c=='#' || c=='0' || c=='?'){
                    if (k<rm.length()){
                        sb.append(rm.charAt(k));
                        k++;
                    } else if (c=='0'){
                        sb.append("0");
                    } else if (c=='?'){
                        sb.append(" ");
                    }
                } else if (c==comma.charAt(0)){
                    //do nothing with commas on RHS
                } else if (c=='_'){
                    // The extra increment skips the character after '_', so the pair yields a
                    // single space.
                    sb.append(" ");
                    i++;
                } else if (c=='[') {
                    int j=fmt.indexOf(']',i);
                    if (j!=-1){
                        processSpecial(N,fmt.substring(i+1,j));
                        i=j;
                    }
                 } else if (c=='E' && i<fmt.length()-2){
                    int t1=fmt.charAt(i+1);
                    int t2=fmt.charAt(i+2);
                    // 'E' counts as an exponent marker only when followed by a sign and a
                    // placeholder; otherwise it is copied as text.
                    if ((t1=='+' || t1=='-') && (t2=='#' || t2=='0' || t2=='?')) {
                        // formatExponent returns the index of the next unquoted 'E' or the end,
                        // and the walk resumes there.
                        i=formatExponent(fmt,N,i+1);
                        continue;
                    } else
                        sb.append((char)c);
                } else {
                    sb.append((char)c);
                }
            } else {
                // this char is in quotes, copy it
                sb.append((char)c);
            }
            i++;
        }
        N.setPostMantissa(sb.toString());
    }
    
    /**
     * i points at the sign character after 'E'; '+' asks for an explicit plus on exponents that
     * are not negative. The exponent section runs to the next unquoted 'E' or the end of the
     * format.
     */
    private int formatExponent(String fmt, WmiFormattedNumeric N, int i){
        N.forceExponentSign(fmt.charAt(i++)=='+');
        
        int j=indexOf(fmt,"E",i);
        if (j==-1)
            j=fmt.length();
        
        formatExponent(fmt.substring(i,j),N);
        
        return j;
    }

    /**
     * Lays the exponent's decimal text onto the exponent placeholders with the same right-to-left
     * routine used for the integer part, then reverses it; exponent 5 with "00" gives "05".
     */
    private void formatExponent(String fmt, WmiFormattedNumeric N){
        StringBuffer sb=new StringBuffer();
        String digits=""+N.getIntegerExponent();
        formatLeft(fmt,sb,digits,fmt.length()-1,N);
        N.setExponentString(sb.reverse().toString());
    }

    /**
     * RGB triples with components 0 or 1, indexed 0 to 7 as black, white, red, green, blue,
     * yellow, magenta, cyan; both colour names and [colorN] select from here.
     */
    private float colors[][]={
            {0,0,0},
            {1,1,1},
            {1,0,0},
            {0,1,0},
            {0,0,1},
            {1,1,0},
            {1,0,1},
            {0,1,1}
            };

    /**
     * Applies one bracket token, matched case-insensitively: a colour name; "colorN" with N from 0
     * to 7, where any other or unparsable N gives index 0; or "sepXY", which sets the output point
     * to X and the grouping symbol to Y for the rest of this format call. Every token not covered
     * here, apart from those starting with '=', '<' or '>', throws Error.
     */
    private void processSpecial(WmiFormattedNumeric N, String s){
        s=s.toLowerCase();
        if (s.equals("red")){
            N.setRGBColor(colors[2]);
        } else if (s.equals("black")){
            N.setRGBColor(colors[0]);
        } else if (s.equals("blue")){
            N.setRGBColor(colors[4]);
        } else if (s.equals("cyan")){
            N.setRGBColor(colors[7]);
        } else if (s.equals("green")){
            N.setRGBColor(colors[3]);
        } else if (s.equals("magenta")){
            N.setRGBColor(colors[6]);
        } else if (s.equals("white")){
            N.setRGBColor(colors[1]);
        } else if (s.equals("yellow")){
            N.setRGBColor(colors[5]);
        } else if (s.startsWith("color")){
            int color=0;
            try {
                color=Integer.valueOf(s.substring(5)).intValue();
            } catch (Throwable x){}
            if (color>7 || color<0)
                color=0;
            N.setRGBColor(colors[color]);
        } else if (s.startsWith("sep")){
            if (s.length()>3) {
                displaydot=""+s.charAt(3);
            }
            if (s.length()>4) {
                displaycomma=""+s.charAt(4);
            }
        } else if (s.startsWith("=") || s.startsWith(">") || s.startsWith("<")) {
            // conditions are handled by getConditionalFormatter
        } else {
            throw new Error("number format not supported: " + s);
        }
    }

    /**
     * Returns the power-of-ten shift the format implies: -3 for each unquoted comma that ends the
     * string or is not followed by a placeholder, and +2 for each unquoted '%'. A comma followed
     * by a placeholder is a grouping comma and does not scale.
     */
    private int scale(String fmt){
        int s=0;
        boolean inquote=false;
        for (int i=0;i<fmt.length();){
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                i++;
                continue;
            }
            if (!inquote){
                if (c==comma.charAt(0)){
                    if (i==fmt.length()-1){
                        s-=3;
                        i++;
                        continue;
                    } else {
                        int tt=fmt.charAt(i+1);
                        if (tt!='#' && tt!='0' && tt!='?'){
                            s-=3;
                            i++;
                            continue;
                        }
                    }
                } else if (c=='%'){
                    s+=2;
                }
            }
            i++;
        }
        return s;
    }
    
    /**
     * True when some unquoted comma at or before i is directly followed by a placeholder, which
     * turns on thousands grouping for that digit run.
     */
    private boolean hasSeparatingComma(String fmt, int i){
        boolean inquote=false;
        while (i>=0) {
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                --i;
                continue;
            }
            if (!inquote && c==comma.charAt(0) && i<fmt.length()-1){
                int tt=fmt.charAt(i+1);
                if (tt=='#' || tt=='0' || tt=='?'){
                    return true;
                }
            }
            --i;
        }
        return false;
    }
    
    /**
     * Looks for any placeholder strictly left of i; quotes are not taken into account.
     */
    private boolean hasMoreFormatDigits(String fmt, int i){
        for (i--;i>=0;i--){
            int c=fmt.charAt(i);
            if (c=='#' || c=='0' || c=='?'){
                return true;
            }
        }
        return false;
    }

    /**
     * Same as hasMoreFormatDigits, but only '0' placeholders count.
     */
    private boolean hasMoreZeroFormatDigits(String fmt, int i){
        for (i--;i>=0;i--){
            int c=fmt.charAt(i);
            if (c=='0'){
                return true;
            }
        }
        return false;
    }

    /**
     * The worker builds its text backwards, so it is reversed before it replaces premantissa.
     */
    private void formatLeft(String fmt, WmiFormattedNumeric N, int i){
        StringBuffer sb=new StringBuffer();
        String lm=N.getPreMantissa();
        formatLeft(fmt,sb,lm,i,N);
        N.setPreMantissa(sb.reverse().toString());
    }

    /**
     * Walks the format right to left from i and takes digits from the end of digits, appending in
     * reverse order. Past the digits, '0' pads with "0", '?' with a space, '#' with nothing. With
     * grouping on, displaycomma follows every third digit only if more digits or '0' placeholders
     * remain. At a literal, or "_x" pair, left of the leftmost placeholder, all remaining digits
     * are written first, so leading text stays left of the number. Example: "#,##0" with "1234567"
     * gives "1,234,567".
     */
    private void formatLeft(String fmt,StringBuffer sb,String digits, int i,
                            WmiFormattedNumeric N){
        String lm=digits;
        int k=lm.length()-1;
        boolean markthousands=hasSeparatingComma(fmt,i);
        int tcount=0;
        boolean inquote=false;
        boolean hasdigit=false;
        while (i>=0) {
            // "_x" reserves the width of x: the pair becomes one space and both characters are
            // consumed.
            if (i>0 && fmt.charAt(i-1)=='_'){
                if (hasdigit && hasMoreFormatDigits(fmt,i)==false){
                    for (;k>=0;k--){
                        sb.append(lm.charAt(k));
                        tcount++;
                        if (markthousands && k>0 && tcount==3){
                            sb.append(displaycomma);
                            tcount=0;
                        }
                    }
                }
                sb.append(" ");
                i-=2;
                continue;
            }
            int c=fmt.charAt(i);
            if (c=='\"'){
                inquote=!inquote;
                --i;
                continue;
            }
            if (!inquote){
                if (c=='#' || c=='0' || c=='?'){
                    hasdigit=true;
                    if (k>=0){
                        sb.append(lm.charAt(k));
                        tcount++;
                        // A separator is added only when another digit or '0' placeholder will
                        // follow, so none appears before the leftmost digit.
                        if (markthousands && (k>0 || hasMoreZeroFormatDigits(fmt,i))
                                && tcount==3){
                            sb.append(displaycomma);
                            tcount=0;
                        }
                        k--;
                    } else if (c=='0'){
                        sb.append("0");
                        tcount++;
                        if (markthousands && hasMoreZeroFormatDigits(fmt,i) && tcount==3){
                            sb.append(displaycomma);
                            tcount=0;
                        }
                    } else if (c=='?'){
                        sb.append(" ");
                        tcount++;
                        if (tcount==3){
                            tcount=0;
                        }
                    }
                } else if (c==comma.charAt(0)){
                    // thousands separators are inserted via markthousands
                } else if (c==']') {
                    // Scans back to the matching '[' and applies the token; an unmatched ']' adds
                    // nothing to the output.
                    int j=i-1;
                    for (;j>=0 && fmt.charAt(j)!='[';j--)
                        ;
                    if (j!=-1){
                        processSpecial(N,fmt.substring(j+1,i));
                        i=j;
                    }
                 } else {
                    // Only at the first literal left of every placeholder are the leftover digits
                    // written out, ahead of the literal.
                    if (hasdigit && hasMoreFormatDigits(fmt,i)==false){
                        for (;k>=0;k--){
                            sb.append(lm.charAt(k));
                            tcount++;
                            if (markthousands && k>0 && tcount==3){
                                sb.append(displaycomma);
                                tcount=0;
                            }
                        }
                    }
                    sb.append((char)c);
                }
            } else {
                if (hasdigit && hasMoreFormatDigits(fmt,i)==false){
                    for (;k>=0;k--){
                        sb.append(lm.charAt(k));
                        tcount++;
                        if (markthousands && k>0 && tcount==3){
                            sb.append(displaycomma);
                            tcount=0;
                        }
                    }
                }
                sb.append((char)c);
            }
            --i;
        }
        // emit any digits left over once the format is exhausted
        if (hasdigit){
            // Runs only if the section had a placeholder, so a section without placeholders shows
            // no integer digits.
            for (;k>=0;k--){
                sb.append(lm.charAt(k));
                tcount++;
                if (markthousands && k>0 && tcount==3){
                    sb.append(displaycomma);
                    tcount=0;
                }
            }
        }
    }

    /**
     * Splits a Dag into a WmiFormattedNumeric: floats give mantissa digits and an exponent,
     * integers give digits with exponent 0, rationals are kept for approximateRational, and
     * infinity and undefined forms become flag-only instances. A Dag of any other kind throws
     * Error.
     */
    public WmiFormattedNumeric splitNumeric(Dag n){
        // Zero of either kind gets an empty digit string and the zero flag, which makes getSign
        // and getIntegerExponent return 0.
        if (DagUtil.isFloatZero(n) || DagUtil.isZero(n)) {
            WmiFormattedNumeric zero= new WmiFormattedNumeric("0",0);
            zero.setZero(true);
            return zero; 
        }
        if (DagUtil.isFloat(n)){
            Dag md=n.getChild(0);
            if (DagUtil.isFloatInfinity(n)){
                WmiFormattedNumeric infty=new WmiFormattedNumeric(true,false);
                if (DagUtil.isNegative(n)){
                    infty.setSign(-1);
                }
                return infty;
            }
            // A float whose exponent child is the name undefined counts as undefined.
            if (DagUtil.isNameNamed(n.getChild(1),"undefined")){
                return new WmiFormattedNumeric(false,true);
            }

            String m=md.getData();
            if (m.equals("0")){
                WmiFormattedNumeric zero=new WmiFormattedNumeric("0",0);
                zero.setZero(true);
                return zero;
            }
            
            // The constructor turns this '-' prefix into the sign flag.
            if (DagUtil.isNegInt(md)) { 
                m='-'+m;
            }
        
            int e=DagUtil.parseInt(n.getChild(1));
            return new WmiFormattedNumeric(m,e);
        } 
        else if (DagUtil.isPosInt(n)) {
            return new WmiFormattedNumeric(n.getData(),0);
        }
        else if (DagUtil.isNegInt(n)) {
            return new WmiFormattedNumeric("-"+n.getData(),0);
        }
        else if (DagUtil.isSum(n)){
            // special cases
            if (DagUtil.isNameNamed(n.getChild(0),"infinity")) {
                // A sum led by infinity takes its sign from its second operand.
                WmiFormattedNumeric infty=new WmiFormattedNumeric(true,false);
                if (DagUtil.isNegative(n.getChild(1))){
                    infty.setSign(-1);
                }
                return infty;
            }
            else {
                // Any other sum is printed, and that text becomes the mantissa with exponent 0.
                return new WmiFormattedNumeric(DagBuilder.lPrint(n),0);
            }
        }  
        else if (DagUtil.isNameNamed(n,"infinity")) {
            return new WmiFormattedNumeric(true,false);
        }
        else if (DagUtil.isNameNamed(n,"undefined")) {
            return new WmiFormattedNumeric(false,true);
        }
        else if (DagUtil.isRational(n)) {
            // format converts this with approximateRational once the decimal count is known.
            return new WmiFormattedNumeric(n);
        }
        else {
        throw new Error("unexpected DAG: "+n);
        }
    }

    /**
     * Picks the format section for n without changing any numeric.
     */
    public String getFormatter(Dag n,String fmt){
        return getFormatter(n,fmt,null);
    }

    /**
     * A bracketed condition anywhere switches to condition-based selection; otherwise the section
     * follows the sign of n.
     */
    private String getFormatter(Dag n,String fmt,WmiFormattedNumeric N){
        if (hasConditional(fmt))
            return getConditionalFormatter(n,fmt);
            
        if (DagUtil.isZero(n) || DagUtil.isFloatZero(n)) {
            fmt=getZeroFormatter(fmt);
        } 
        else if (DagUtil.isNegative(n)) {
            fmt=getNegativeFormatter(fmt,N);
        } 
        else {
            fmt=getPositiveFormatter(fmt);
        } 
        return fmt;
    }

    /**
     * True if some unquoted '[' is directly followed by '=', '<' or '>'.
     */
    private boolean hasConditional(String fmt){
        for (int i=indexOf(fmt,"[");i!=-1;i=indexOf(fmt,"[",i+1)){
            if (i<fmt.length()-1){
                int c=fmt.charAt(i+1);
                if (c=='=' || c=='<' || c=='>'){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sections are tried left to right, and the first one with no condition or with a condition
     * that holds is returned whole; its condition token is later skipped by processSpecial. No
     * match returns "", which makes format return null.
     */
    private String getConditionalFormatter(Dag n,String fmt){
        for (int i=0;;){
            int r[]=getNextFormatter(fmt,i);
            if (r==null)
                break;
            String f=fmt.substring(r[0],r[1]);
            i=r[1]+1;
            String c[]=getCondition(f);
            if (c==null || meetsCondition(n,c))
                return f;
        }
        return "";
    }
    
    /**
     * Returns the start and end of the section beginning at i, which ends at the next unquoted ';'
     * or the string end; null once i is past the end.
     */
    private int[] getNextFormatter(String fmt,int i){
        if (i>=fmt.length())
            return null;
        int j=indexOf(fmt,";",i);
        if (j==-1)
            j=fmt.length();
        return new int[] {i,j};
    }
    
    /**
     * Reads the first bracket of a section as operator and number: the operator is the first
     * character plus a following '=' or '>', so "[>=10]" gives ">=" and "10", and "[<>0]" gives
     * "<>" and "0". Returns null when there is no bracket or its text does not start with a
     * comparison character.
     */
    private String[] getCondition(String fmt){
        int i=indexOf(fmt,"[");
        if (i==-1)
            return null;
        int j=indexOf(fmt,"]",i);
        if (j==-1)
            return null;
        String s=fmt.substring(i+1,j);
        if (s.length()<2)
            return null;
        int c=s.charAt(0);
        if (c!='=' && c!='<' && c!='>')
            return null;
        String op=""+(char)c;
        String num=null;
        int c1=s.charAt(1);
        if (c1!='=' && c1!='>'){
            num=s.substring(1);
        } else {
            op+=(char)c1;
            num=s.substring(2);
        }
        return new String[] {op,num.trim()};    
    }
    
    private boolean meetsCondition(Dag n, String[] c){
        // Number text that does not parse throws NumberFormatException here.
        double num=(Double.valueOf(c[1])).doubleValue();
        return meetsCondition(n,c[0],num);
    }
    
    /**
     * Matches compare's result against the operator; an unknown operator gives false.
     */
    private boolean meetsCondition(Dag n, String op, double num){
        int s=compare(n,num);

        if (op.equals("=")) {
            if (s==0) return true;
            return false;
        }
        if (op.equals(">")) {
            if (s==1) return true;
            return false;
        }
        if (op.equals("<")) {
            if (s==-1) return true;
            return false;
        }
        if (op.equals(">=")) {
            if (s==0||s==1) return true;
            return false;
        }
        if (op.equals("<=")) {
            if (s==0 || s==-1) return true;
            return false;
        }
        if (op.equals("<>")) {
            if (s!=0) return true;
            return false;
        }
        return false;
    }
    
    /**
     * Returns 1, 0 or -1 from comparing the printed value of n with num. undefined gives 2, which
     * satisfies only "<>"; infinity counts as above and -infinity as below every number. new
     * BigDecimal(num) keeps the exact binary value of the double.
     */
    private int compare(Dag n,double num){
        String ns=DagBuilder.lPrint(n);
        if (ns.equals("undefined")){
            return 2;
        }
        if (ns.equals("infinity")){
            return 1;
        }
        if (ns.equals("-infinity")){
            return -1;
        }
        BigDecimal N=new BigDecimal(ns);
        return N.compareTo(new BigDecimal(num));
    }

    private String getZeroFormatter(String fmt){
        int i=indexOf(fmt,";");
        if (i==-1){
            return fmt; // zero is the same as the rest
        }
        int j=indexOf(fmt,";",i+1);
        if (j==-1){
            return fmt.substring(0,i); // zero is same as positive
        }
        // Everything after the second ';' is used, including any further ';' sections.
        return fmt.substring(j+1);
    }

    /**
     * A distinct negative section is expected to show the sign itself, so N is marked non-negative
     * and no '-' is printed: -5 with "0;(0)" comes out as "(5)".
     */
    private String getNegativeFormatter(String fmt, WmiFormattedNumeric N){
        int i=indexOf(fmt,";");
        if (i==-1){
            return fmt; // negative is the same as positive
        }
        int j=indexOf(fmt,";",i+1);
        if (j==i+1){
            return getPositiveFormatter(fmt); // use positive with minus sign 
        }
        // N is null when called through the public getFormatter.
        if (N!=null)
            N.setSign(1);
        if (j==-1){
            return fmt.substring(i+1); 
        }
        return fmt.substring(i+1,j);
    }

    private String getPositiveFormatter(String fmt){
        int i=indexOf(fmt,";");
        if (i==-1){
            return fmt; // positive is also negative and zero
        }
        return fmt.substring(0,i); // positive is upto first separator
    }

    private static int indexOf(String s, String c){
        return indexOf(s,c,0);
    }

    /**
     * Finds c from fromIndex, ignoring text between double quotes; a quote character itself never
     * matches. A multi-character c is matched on its first character and then compared as a plain
     * substring.
     */
    private static int indexOf(String s, String c, int fromIndex){
        boolean inquote=false;
        char c0=c.charAt(0);
        int l=c.length();
        for (int i=fromIndex;i<s.length();i++){
            int ci=s.charAt(i);
            if (ci=='\"'){
                inquote=!inquote;
            } else if (!inquote && ci==c0){
                if (l==1){
                    return i;
                }
                if ((i+l)<=s.length() && s.substring(i,i+l).equals(c)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Holds a value as the digit strings premantissa and postmantissa around the decimal point,
     * times ten to exponent, with sign, zero, infinity and undefined flags, an optional colour and
     * formatted exponent text. format rewrites both digit strings into display text, so afterwards
     * they hold layout characters too. Being an inner class, it reads the enclosing formatter's
     * dot and displaydot.
     */
    public class WmiFormattedNumeric {
        private String premantissa;
        private String postmantissa;
        private int exponent;
        private String xstring;
        private boolean forcedot;
        private boolean isnegative;
        private boolean iszero;
        private float color[];
        private boolean isinfinity=false;
        private boolean isundefined=false;
        /**
         * Set only for rational input; the digit strings stay unset until approximateRational
         * replaces this instance.
         */
        private Dag rational;
        private boolean forcexsign;
        /**
         * Set by setSign so that an explicitly chosen sign survives approximateRational.
         */
        private boolean signforced;
        
        public WmiFormattedNumeric(boolean infinity,boolean nan){
            if (nan){
                isundefined=true;
            } else if (infinity){
                isinfinity=true;
            }
            premantissa="";
            exponent=0;
        }
        
        public void setZero(boolean b) {
        iszero=b;
        }

        /**
         * A leading '-' in m becomes the sign flag and a "0" mantissa becomes an empty string. A
         * dot in m is rewritten to the displaydot current at construction.
         */
        public WmiFormattedNumeric(String m,int e){
            premantissa=m;
            if (!displaydot.equals(dot)){
                int i=m.indexOf(dot); 
                if (i!=-1){
                    premantissa = m.substring(0,i)+displaydot+m.substring(i+1);
                }
            }
            exponent=e;
            isnegative=false;
            if (premantissa!=null && premantissa.length()>0 && premantissa.charAt(0)=='-'){
                isnegative=true;
                premantissa=premantissa.substring(1);
            }
            if (premantissa.equals("0")){
                premantissa="";
            }
        }
        
        public WmiFormattedNumeric(Dag n){
            rational=n;
        }
        
        public boolean isRational(){
            if (rational!=null){
                return true;
            }
            return false;
        }
        
        /**
         * Divides numerator by denominator with half-even rounding to digits decimals plus about
         * one extra place per three bits of the denominator; the unscaled result becomes the
         * mantissa and the negated scale the exponent. Example: 1/3 with digits 2 adds no extra
         * places and gives 0.33, so mantissa "33" and exponent -2.
         */
        public WmiFormattedNumeric approximateRational(int digits){
            BigDecimal numer=new BigDecimal(DagBuilder.lPrint(rational.getChild(0)));
            BigDecimal denom=new BigDecimal(DagBuilder.lPrint(rational.getChild(1)));
            // estimate digits needed; 
            digits+=denom.unscaledValue().bitLength()/3; 
            BigDecimal v=numer.divide(denom,digits,BigDecimal.ROUND_HALF_EVEN);
            WmiFormattedNumeric r=new WmiFormattedNumeric(v.unscaledValue().toString(),-v.scale());
            // Keeps a sign chosen by a negative section; otherwise the sign comes from the
            // quotient.
            if (signforced)
                r.isnegative=isnegative;
            r.color=this.color;
            return r;
        }

        public void setExponentString(String x){
            xstring=x;
        }
        
        public void forceExponentSign(boolean b){
            forcexsign=b;
        }

        public void setRGBColor(float fs[]){
            color=fs;
        }
        
        public float[] getRGBColor(){
            return color;
        }

        public String getPostMantissa(){
            return postmantissa;
        }
    
        public void setPostMantissa(String m){
            postmantissa=m;
        }
    
        public String getPreMantissa(){
            return premantissa;
        }
    
        public void setPreMantissa(String m){
            premantissa=m;
        }
    
        /**
         * Zero reports 0 whatever the sign flag says.
         */
        public int getSign(){
            if (iszero)
                return 0;
            return (isnegative)?-1:1;
        }
    
        public void setSign(int i){
            signforced=true;
            if (i==-1){
                isnegative=true;
            } else {
                isnegative=false;
            }
        }
    
        public void setForceDot(boolean d){
            forcedot=d;
        }
    
        /**
         * Zero reports exponent 0 even after scaling has changed the stored exponent.
         */
        public int getIntegerExponent(){
            if (iszero)
                return 0;
            return exponent;
        }
        
        public void setExponent(int exponent){
            this.exponent=exponent;
        }
        
        public String getMantissa(){
            String m=premantissa;
            if (postmantissa!=null && postmantissa.length()>0){
                m+=displaydot+postmantissa;
            }
            return m;
        }

        /**
         * Zero shows exponent "0"; with a forced sign, an exponent not starting with '-' gets a
         * leading '+'.
         */
        public String getExponent(){
            if (xstring!=null && iszero){
                xstring="0";
            }
            if (forcexsign && xstring.charAt(0)!='-'){
                return "+"+xstring;
            }
            return xstring;
        }
    
        /**
         * Drops trailing zeros from postmantissa, which must be non-null.
         */
        public void trim(){
            String m=postmantissa;
            int i=m.length()-1;
            for (;i>=0;i--){
                if (m.charAt(i)!='0')
                    break;
            }
            postmantissa=postmantissa.substring(0,i+1);
        }
        
        /**
         * Keeps i fraction digits, rounding half to even: digit i below 5 truncates, above 5
         * rounds up, and 5 rounds up if any later digit is non-zero; an exact tie rounds up only
         * when the last kept digit, or with i=0 the last integer digit, is odd. Examples at i=2:
         * "125" gives "12", "135" gives "14"; pre "9", post "96" at i=1 gives pre "10", post "".
         * Nothing changes when there are i or fewer fraction digits.
         */
        public void roundToDecimals(int i){
            if (postmantissa==null || postmantissa.length()<=i)
                return;
                
            int inc=0;
            int n=i;
            for (;;){
                int d=postmantissa.charAt(i)-'0';
                if (d<5 && i==n)
                    break;
                // Above 5 at position n, or any non-zero digit after a 5, means the dropped part
                // exceeds one half.
                if (d>5 || (i>n && d>0)){
                    inc=1;
                    break;
                }
                i++;
                if (i<postmantissa.length())
                    continue;
                // Reached only when digit n is 5 followed by nothing but zeros, an exact tie.
                if (n>0){
                    i=n-1;
                    int tst=postmantissa.charAt(i)-'0';
                    if (tst/2*2!=tst){  // tst odd
                        inc=1;	//round up to nearest even
                    }
                } else if (premantissa!=null && premantissa.length()!=0){
                    i=premantissa.length()-1;
                    int tst=premantissa.charAt(i)-'0';
                    if (tst/2*2!=tst){  // tst odd
                        inc=1;	//round up to nearest even
                    }
                }
                break;
            }
            postmantissa=postmantissa.substring(0,n);
            if (inc==1){
                if (n>0) {
                    int l=postmantissa.length();
                    // A carry that lengthens the fraction, as "9" becoming "10", moves into
                    // premantissa.
                    postmantissa=increment(postmantissa);
                    if (postmantissa.length()>l){
                        postmantissa=postmantissa.substring(1);
                        premantissa=increment(premantissa);
                    }
                } else {
                    premantissa=increment(premantissa);
                }
            }
            trim();
        }
        
        /**
         * Adds one to a decimal digit string with carry: "199" gives "200", "99" gives "100", and
         * an empty or null string gives "1".
         */
        private String increment(String s){
            if (s==null || s.length()==0)
                return "1";
            int i=s.length()-1;
            StringBuffer sb=new StringBuffer();
            int carry=1;
            for (;i>=0;i--){
                int d=s.charAt(i)-'0';
                d+=carry;
                if (d==10){
                    sb.append("0");
                    carry=1;
                } else {
                    sb.append((char)('0'+d));
                    carry=0;
                }	
            }
            if (carry==1){
                sb.append("1");
            }
            sb.reverse();
            return sb.toString();
        }
    
        /**
         * Like getMantissa, but with forcedot a trailing point is added when there are no fraction
         * characters.
         */
        public String getDigits(){
            String m=premantissa;
            if (postmantissa!=null && postmantissa.length()>0){
                m+=displaydot+postmantissa;
            } else if (forcedot){
                m+=displaydot;
            }
            return m;
        }
    
        /**
         * Splits at the current displaydot; without one, postmantissa becomes null.
         */
        public void setMantissa(String mantissa){
            int i=mantissa.indexOf(displaydot);
            if (i==-1){
                premantissa=mantissa;
                postmantissa=null;
            } else {
                premantissa=mantissa.substring(0,i);
                postmantissa=mantissa.substring(i+1);
            }
        }
        
        /**
         * Moves digits across the point so the exponent becomes x without changing the value.
         * Raising the exponent moves digits from the end of premantissa to the front of
         * postmantissa, padding with leading zeros; lowering it moves fraction digits into
         * premantissa, padding with zeros. Example: pre "12345" at exponent -2 gives pre "123",
         * post "45"; pre "5" at -3 gives pre "", post "005"; pre "12" at 3 gives "12000".
         */
        public void normalize(int x){
            // Already at x: only null or "0" parts become empty strings, and trailing zeros are
            // kept.
            if (x==exponent){
                if (premantissa==null || premantissa.equals("0"))
                    premantissa="";
                if (postmantissa==null)
                    postmantissa="";
                return;
            }
            int d=exponent-x;
            if (d<0){
                String m=premantissa;
                if (m.equals("0"))
                    m="";
                d=-d;
                int q=d-m.length();
                if (q<0)
                    q=0;
                StringBuffer zeros=new StringBuffer(q);
                for (int i=0;i<q;i++){
                    zeros.append("0");
                }
                m=zeros.toString()+m;
                String mv=m.substring(m.length()-d,m.length());
                if (postmantissa!=null){
                    postmantissa=mv+postmantissa;
                } else {
                    postmantissa=mv;
                }
                premantissa=m.substring(0,m.length()-d);
                if (premantissa.equals("0"))
                    premantissa="";
                if (postmantissa==null)
                    postmantissa="";
            } else {
                if (postmantissa==null)
                    postmantissa="";
                String m=postmantissa;
                int q=d-m.length();
                if (q<0)
                    q=0;
                StringBuffer zeros=new StringBuffer(q);
                for (int i=0;i<q;i++){
                    zeros.append("0");
                }
                m=m+zeros.toString();
                String mv=m.substring(0,d);
                if (premantissa!=null){
                    premantissa=premantissa+mv;
                } else {
                    premantissa=mv;
                }
                postmantissa=m.substring(d);
            }
            exponent=x;
            // Trailing zeros of the fraction carry no value and are dropped.
            int k=postmantissa.length();
            for (;k>0 && postmantissa.charAt(k-1)=='0';k--)
                ;
            postmantissa=postmantissa.substring(0,k);	
        }
        
        /**
         * Remainder that is never negative: rem(-1,3) is 2 and rem(-3,3) is 0.
         */
        private int rem(int a, int m){
            if (a>=0){
                return a%m;
            }
            int r=(-a)%m;
            r=m-r;
            if (r>=m){
                r-=m;
            }
            return r;
        }
        
        /**
         * Chooses an exponent that is a multiple of nleft and leaves between 1 and nleft integer
         * digits. Example: 12345 with nleft 3 has leading-digit power 4, remainder 1, so exponent
         * 3 and 12.345; nleft 1 leaves one integer digit; nleft 0 puts every digit after the
         * point. Zero goes to exponent 0.
         */
        public void normalizeMultiples(int nleft){
            if (iszero){
                normalize(0);
                return;
            }

            int n=leftDigits()-1;
            if (nleft==0){
                normalize(n+1);
            } else {
                int l=rem(n,nleft);
                normalize(n-l);
            }
        }
        
        /**
         * Integer digits the value would have at exponent 0, taking premantissa to have no leading
         * zeros; zero or negative below 1, as 0.005 held as pre "5" at exponent -3 gives -2.
         */
        public int leftDigits(){
            String m=premantissa;
            if (m.equals("0")){
                m="";
            }
            int n=m.length()+exponent;
            return n;
        }
        
        /**
         * Gives "infinity", "-infinity" or "undefined" for special values; otherwise the digits
         * followed by "E" and the exponent text when one was set, or else "*10^" and the exponent,
         * parenthesised when negative and left out when 0, with a leading '-' for negative values.
         * Example: pre "1", post "5", exponent -3 with no exponent text gives "1.5*10^(-3)".
         */
        @Override
        public String toString(){
            if (isinfinity){
                if (this.getSign()<0){
                    return "-infinity";
                }
                return "infinity";
            } 
            if (isundefined){
                return "undefined";
            }
            String r=getDigits();
            String x=""+exponent;
            if (xstring!=null){
                r+="E";
                if (forcexsign && xstring.length()>0 && xstring.charAt(0)!='-' && xstring.charAt(0)!='+'){
                    r+="+";
                }
                r+=xstring;
            } else {
                if (exponent<0){
                    x="(" + x + ")";
                }
                if (exponent!=0){
                    r+="*10^" + x;
                }
            }
            if (isnegative){
                r="-"+r;
            }
            return r;
        }
    }

}
