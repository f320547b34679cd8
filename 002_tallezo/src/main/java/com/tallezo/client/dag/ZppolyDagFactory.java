/*
 * Reads and writes zppoly dags in the dotm stream format, and rewrites a zppoly as a modp1 or
 * modp2 call wrapped around a ConvertIn of its expanded sum. A zppoly's children are its
 * indeterminate (a name or an expseq of names) at 0, the modulus at 1, and coefficients from 2 on
 * in rising degree. readDotm and writeDotm choose between two coefficient encodings with the same
 * pair of tests, isHardwareZPPOLY and isOneVarZPPOLY, so the reader and writer agree only while
 * those tests stay identical. normalize builds the sum with convertToSum, reverses its term pairs
 * with invertSumDag, wraps the result and stores it on the input dag.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * This factory produces Dags for the zppoly structures passed between kernel and client.
 */
public class ZppolyDagFactory extends AbstractDagFactory {
	
	/**
	 * Child slots of a zppoly dag: the indeterminate is at 0, the modulus at 1 and the first
	 * coefficient (degree 0) at 2. ZPPOLY_DEGREE names the same slot 1 that normalize passes as
	 * the second modp argument.
	 */
	private static final int ZPPOLY_INDET = 0;
	private static final int ZPPOLY_MOD = 1;
	private static final int ZPPOLY_COEFF1 = 2;
	private static final int ZPPOLY_DEGREE = 1;
	
	/**
	 * A modulus qualifies for the compact encoding only when its decimal text has at most
	 * MAX_HARDWARE_DIGITS digits and its value is below MAX_HARDWARE_ZPPOLY.
	 */
	private static final int MAX_HARDWARE_ZPPOLY = 46327;
	private static final int MAX_HARDWARE_DIGITS = 5;

	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		// The stream's length field is one more than the child count, and the three-argument
		// readDotm subtracts that extra one.
		int length = DagBuilder.parseShortInteger(is);
		return readDotm(is,MapleNumbers.ZPPOLY_CASE,length);
	}

	protected Dag readDotm(WmiByteArrayInputStream bs, int type, int length) throws IOException {
		// A count is taken before any child is read, so nested dags parsed below get later
		// numbers. The zppoly is registered under this earlier count with putDag only after all
		// its children are in place.
		int cnt = DagBuilder.dagCountPlus();
		// Example: a stored length of 5 gives 4 children, namely the indeterminate, the modulus
		// and two coefficients.
		length--;
		Dag[] myDag = new Dag[length];
		Dag dag = Dag.createDag(type, myDag, null, false);
		
		/*
		 * Zppoly structures come in 2 flavours: 
		 * data is a bunch of coefficients of polynomials in one var,
		 * or data is a normal dag (E.g. coefficients are polynomials)
		 */
		try {
		    // The indeterminate and modulus are always read as full dags, and the bound on length
		    // stops a zppoly with fewer than two children from overrunning the array. Both
		    // children must be read before the format tests below, because those tests inspect
		    // exactly these two.
		    for(int i=0; i<2 && i<length; i++) {
		        myDag[i] = DagBuilder.create(bs);
		    }

			// we have coeffs, otherwise Dags need to be parsed
			if (isHardwareZPPOLY(dag) && isOneVarZPPOLY(dag)) {
				
				// In the compact form each coefficient is a bare short integer, which is turned
				// into a positive-integer dag holding its decimal text.
				for(int i=2; i<length; i++) {
					int value = DagBuilder.parseShortInteger(bs);
					myDag[i] = Dag.createDag(
								MapleNumbers.INTPOS_CASE, 
								null, 
								Integer.toString(value), 
								false);
				}
			} else {
				// The general form is used for several variables or for a large or non-integer
				// modulus. Here each coefficient is a full dag, for instance a polynomial in the
				// other variables.
				for(int i=2; i<length; i++) {
					myDag[i] = DagBuilder.create(bs);
				}
			}
		} catch(IOException e) {
			throw e;
		}
		DagBuilder.putDag(dag, cnt);
		return dag;	
	}
	
	public void writeDotm(StringBuffer sb, Dag dag) {
		int type = dag.getType();
		// A dag already written earlier in this stream is emitted as a back-reference to its
		// position instead of being written again.
		int backrefPosition = isABackref(dag, type);
		if (backrefPosition > 0) {
		    writeBackref(sb, backrefPosition);
		    return;
		}
		// The type code from dotMOutputTable is shifted into printable characters, so a table
		// value of 1 is written as '!' and a value of 3 as '#'.
		char ch = (char)(MapleNumbers.dotMOutputTable[type]+'!'-1);
		sb.append(ch);
		int length = dag.getLength();
		if(length > 0) {

	        // Writes the child count plus one, matching the decrement in readDotm; a zppoly with 4
	        // children writes 5.
	        DagBuilder.writeShortInteger(sb, length+1);
		    
		    for (int i=0; i<2; i++) {
		        DagBuilder.writeDotm(sb,dag.getChild(i));
		    }
		    
			// This is the same test as in readDotm, so the reader expects the encoding the writer
			// chose. In the compact branch each coefficient's data must be decimal text that
			// Integer.parseInt accepts.
			if (isHardwareZPPOLY(dag) && isOneVarZPPOLY(dag)) {
				for(int i=2; i<length; i++) {
					int value = Integer.parseInt(dag.getChild(i).getData());
					DagBuilder.writeShortInteger(sb, value);
				}
			} else {
				for(int i=2; i<length; i++) {
					DagBuilder.writeDotm(sb, dag.getChild(i));
				}
			}
		} else {
			// A childless zppoly writes length 1, which readDotm turns back into zero children.
			DagBuilder.writeShortInteger(sb, 1);
		}
	}
	
	/**
	 * Example: a modulus of 7 gives true and 46327 gives false. A modulus of 100003 has six digits
	 * and gives false without being parsed, which also keeps long values from overflowing
	 * parseInt. A non-zppoly, a missing modulus or a modulus that is not a positive integer gives
	 * false.
	 */
	public static boolean isHardwareZPPOLY(Dag dag) {
		boolean hardware = false;
		if(dag.getType() == MapleNumbers.ZPPOLY_CASE) {
			int length = dag.getLength();
			if(length > ZPPOLY_MOD) {
			    Dag mod = dag.getChild(ZPPOLY_MOD);
				if(mod != null && mod.getType() == MapleNumbers.INTPOS_CASE){
					String strValue = mod.getData();
					if(strValue.length() <= MAX_HARDWARE_DIGITS) {
						hardware = Integer.parseInt(strValue) < MAX_HARDWARE_ZPPOLY;						
					}
				}
			}
		}

		return hardware;
	}
	
	/**
	 * True when child 0 exists and is not an expseq. An expseq indeterminate means several
	 * variables and selects the general encoding.
	 */
	public static boolean isOneVarZPPOLY(Dag dag) {
		boolean oneVar = false;
		if(dag.getType() == MapleNumbers.ZPPOLY_CASE) {
			int length = dag.getLength();
			if(length > ZPPOLY_INDET) {
                Dag indet = dag.getChild(ZPPOLY_INDET);
				oneVar = indet != null && indet.getType() != MapleNumbers.EXPSEQ_CASE;
			}
		}

		return oneVar;
	}
	
    /**
     * Converts Dag to MathML
     */
    public StringBuffer toMathML(Dag dag) {
        
        
        return new StringBuffer();
    }
    
    /**
     * Normalize a zppoly into a modp1/modp2
     */
    public Dag normalize(Dag dag) {
        Dag normalized = null, sumDag = null;
        
        if (dag != null && !dag.isNormalized()) {
            sumDag = convertToSum(dag);
        }
        // Null, an already normalized zppoly and one with no children give no sum: nothing changes.
        if (sumDag == null) {
            return normalized;
        }
        // Reverses the (term, factor) pairs in place before the sum is wrapped; see invertSumDag.
        invertSumDag(sumDag);
        
        // Set up the ConvertIn function
        Dag var = dag.getChild(ZPPOLY_INDET);
        Dag[] convertInArgs = null;
        
        // Should we consider an expseq?
        if (var.getType() == MapleNumbers.EXPSEQ_CASE) {
            int length = var.getLength();
            convertInArgs = new Dag[1+length];
            for(int i=0; i<length; i++) {
                convertInArgs[i+1] = var.getChild(i);
            }
        } else {
            convertInArgs = new Dag[2];
            convertInArgs[1] = var;
        }
        
        // The sum is normalized again after the reversal and placed in slot 0, so the call reads
        // ConvertIn(sum, x) or ConvertIn(sum, x, y).
        convertInArgs[0] = DagBuilder.normalize(sumDag);
        Dag convertInFunc = FunctionDagFactory.createFunctionDag("ConvertIn", convertInArgs);
        
        // Set up modp1/modp2
        Dag[] modpArgs = new Dag[2];
        modpArgs[0] = convertInFunc;
        modpArgs[1] = getDegree(dag);
        // The argument count picks the name: ConvertIn(sum, x) gives modp1, while ConvertIn(sum,
        // x, y) has three arguments and gives modp2. An expseq holding one variable also yields
        // two arguments and gives modp1.
        String name = (convertInArgs.length == 2) ? "modp1" : "modp2";
        Dag modFunc = FunctionDagFactory.createFunctionDag(name, modpArgs);
        normalized = modFunc;
        
        dag.setNormalized(normalized);
        
        return normalized;
    }
    
    private Dag getDegree(Dag dag) {
        return dag.getChild(ZPPOLY_DEGREE);
    }
    
    /*
     * Flip a dag of summant factor pairs
     */
    private void invertSumDag(Dag dag) {
        int i=0, n=0;
        int length = dag.getLength();
        // Only a sum with at least two pairs (length above 2) is changed; other dags and
        // single-term sums are left as they are.
        if (dag.getType() == MapleNumbers.SUM_CASE && length > 2) {
            Dag temp = null;
            i=0;
            n=length-2;
            // i walks forward and n walks backward over pair starts, swapping each term and each
            // factor with its partner. Example: length 6 with pairs P0, P1, P2 at 0, 2, 4 swaps P0
            // and P2 at i=0, n=4, then stops at i=n=2, giving P2, P1, P0.
            for(; i < n; i+=2, n-=2) {
                temp = dag.getChild(i);
                dag.setChild(i, dag.getChild(n));
                dag.setChild(n, temp);
                temp = dag.getChild(i+1);
                dag.setChild(i+1, dag.getChild(n+1));
                dag.setChild(n+1, temp);
            }
        }
    }
    
    /*
     * Convert ZPPoly dag into sum(a_0, 1, a_1, x, ... , a_n, x^n, 1)
     */
    private Dag convertToSum(Dag dag) {
        Dag sum = null;
        int i = 0, terms = 0, n = 0, degree = 0;
        Dag[] normKids = null;
        
        int length = dag.getLength();
        // A zppoly with no children gives null, which normalize treats as nothing to do; one with
        // no coefficients gives ZERO.
        if (length > 0) {
            Dag var = dag.getChild(ZPPOLY_INDET);
            
            if (length > ZPPOLY_COEFF1) {
                // Should we consider a sequence
                if (var.getType() == MapleNumbers.EXPSEQ_CASE && var.getLength() > 0) {
                    var = var.getChild(0);
                }
                
                // Find the number of non-trivial coefficients
                for (i=ZPPOLY_COEFF1,terms=0; i < length; i++) {
                    if (!DagUtil.isZero(dag.getChild(i))) {
                        terms++;
                    }
                }
                
                // Example: coefficients 3, 0, 1 in slots 2 to 4 give terms=2 and an array of 4.
                // They fill the pairs (3, 1) and (x^2, 1), that is 3 + x^2.
                normKids = new Dag[2*terms];
                sum = Dag.createDag(MapleNumbers.SUM_CASE, normKids, null, false);
                
                // Set up the terms
                for (i=ZPPOLY_COEFF1,n=0; i < length; i++) {
                    Dag coeff = DagBuilder.normalize(dag.getChild(i));
                    Dag scale = DagConstants.ONE;
                    
                    boolean checkCoefficient = true;
                    // Strips nested modp1 and ConvertIn calls until the coefficient is no longer
                    // such a call. Each step takes the first argument, since child 0 of a function
                    // is its name and child 1 its argument sequence.
                    while (checkCoefficient) {
                        if (coeff.getType() == MapleNumbers.FUNCTION_CASE) {
                            String name = coeff.getChild(0).getData();
                            if (name.equals("modp1") || name.equals("ConvertIn")) {
                                coeff = coeff.getChild(1).getChild(0);
                            } else {
                                checkCoefficient = false;
                            }
                            
                        } else {
                            checkCoefficient = false;
                        }
                    }

                    // Unwrap a sum holding a single term
                    if (coeff.getType() == MapleNumbers.SUM_CASE && coeff.getLength() == 2) {
                        // A sum of length 2 holds one term and its factor, and only the term is
                        // kept.
                        coeff = coeff.getChild(0);
                    }
                    
                    if (!DagUtil.isZero(coeff)) {
                        // The coefficient's slot fixes its degree: slot 2 is degree 0, slot 3 is
                        // degree 1, and so on.
                        degree = i-ZPPOLY_COEFF1;
                        if (degree == 0) {
                            normKids[n++] = coeff;
                            normKids[n++] = scale;
                        } else {
                            // Set up the product
                            Dag[] prodKids = null;
                            int k = 0;
                            
                            // scale is always ONE here, so a coefficient of 1 gives a product of
                            // just var^degree; any other coefficient gives coeff^1 * var^degree.
                            if (DagUtil.isOne(coeff) && DagUtil.isOne(scale)) {
                                prodKids = new Dag[2];
                            } else {
                                prodKids = new Dag[4];
                                prodKids[k++] = coeff;
                                prodKids[k++] = DagConstants.ONE;
                            }
                            prodKids[k++] = var;
                            prodKids[k++] = Dag.createDag(MapleNumbers.INTPOS_CASE, null,
                                    Integer.toString(degree), false);
                            
                            Dag term = Dag.createDag(MapleNumbers.PROD_CASE, prodKids, null, false);
                            // Add it
                            normKids[n++] = term;
                            normKids[n++] = DagConstants.ONE;
                        }
                    }
                }
            } else {
                sum = DagConstants.ZERO;
            }
            
            if (sum == null) {
                sum = DagConstants.ZERO;
            } else if (sum != DagConstants.ZERO) {
                // Unwrapping can turn a coefficient counted as non-zero into zero, which leaves
                // unused slots. The filled pairs are then copied into a shorter sum, and a sum
                // with no pairs left becomes ZERO.
                if (n < normKids.length) {
                    if (n > 0) {
                        Dag[] subset = new Dag[n];
                        for (i=0; i < n; i++) {
                            subset[i] = normKids[i];
                        }
                        sum = Dag.createDag(MapleNumbers.SUM_CASE, subset, null, false);
                    } else {
                        sum = DagConstants.ZERO;
                    }
                }
                sum = DagBuilder.normalize(sum);
            }
        }
        
        return sum;
    }
}
