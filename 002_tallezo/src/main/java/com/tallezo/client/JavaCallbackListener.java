/*
 * Runs a public method named by a kernel request through reflection and puts its result on the
 * event as the reply to the kernel. processJava reads the class name, method name, descriptor and
 * argument Dag from the event, and refuses classes outside an allowed package prefix.
 * getClassObjects turns the descriptor into parameter types, each resolved by getClassObject, and
 * getObjectFromDag converts each argument Dag to a matching Java value. A String, boxed primitive
 * or Character result becomes a reply Dag, and every failure is reported as an error Dag rather
 * than thrown. All members are static and no state is kept.
 */
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class implements a callback processing mechanism for Java.
 *
 * It processes ProcessJava signals from the Maple kernel, and executes requested
 * callbacks into the Java environment.
 *
 */

public class JavaCallbackListener {
	public static final String ERROR_CLASS_ACCESS = "Access to this class is not allowed.";
	public static final String ERROR_NUM_ARGS = "Number of actual arguments does not match signature.";
	public static final String ERROR_ARG_TYPE = "Argument type doesn't match signature.";
	/**
	 * Prefix for the catch-all error; the exception's toString is appended to it, so an unknown
	 * class gives this text followed by the ClassNotFoundException text.
	 */
	public static final String ERROR_UNEXPECTED = "An unexpected error occurred: ";

    /**
     * Returns true on every path, errors included, and reports the outcome only through the
     * event's response. That response is an error Dag for refusal, a count or type mismatch, or
     * any exception; a reply for String, Boolean, Character and numeric results; and nothing at
     * all for void, null or other object results.
     */
    public static boolean processJava(KernelEvent event) {
        Dag eventDag = event.getDag();

        // Signal children: class name, method name, argument signature, arguments
        String className = eventDag.getChild(0).getData();
        String methodName = eventDag.getChild(1).getData();
        String signature = eventDag.getChild(2).getData();
        Dag argumentDag = eventDag.getChild(3);

        // Only classes in the com.tallezo. packages may be called
        if (!className.startsWith("com.tallezo.")) {
        	// Refusal is answered as a normal response, not an exception, and it is based on the
        	// name string alone, before any class is loaded.
        	event.setResponseAsDag(DagUtil.createErrorDag(ERROR_CLASS_ACCESS));
        	return true;
        }

        try {
        	// Class.forName initialises the class on first load, so its static initialiser runs
        	// here; an unknown name throws ClassNotFoundException into the catch below.
        	Class theClass = Class.forName(className);

        	//Build up the class objects array
        	Class[] classObjects = getClassObjects(signature);
        	// getMethod finds only public methods, inherited ones included, whose parameter types
        	// match exactly; a null from getClassObjects also ends in the catch through an
        	// exception and is reported as an unexpected error.
        	Method theMethod = theClass.getMethod(methodName, classObjects);
        	Object[] objects = new Object[classObjects.length];

        	if (argumentDag.getLength() != classObjects.length) {
            	event.setResponseAsDag(DagUtil.createErrorDag(ERROR_NUM_ARGS));
            	return true;
        	}

         	for (int i = 0; i < classObjects.length; i++) {
        		objects[i] = getObjectFromDag(argumentDag.getChild(i), classObjects[i]);
        		// Null means the Dag kind does not fit the parameter type; conversion exceptions,
        		// such as non-numeric text for an int, are not caught here and reach the outer
        		// catch instead.
        		if (objects[i] == null) {
                	event.setResponseAsDag(DagUtil.createErrorDag(ERROR_ARG_TYPE));
                	return true;
        		}
           	}

         	// The class object is passed as the target, which is ignored for a static method; an
         	// instance method makes invoke throw IllegalArgumentException into the catch.
         	// Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
         	Object returnVal = theMethod.invoke(theClass, objects);

         	String response = null;

         	Dag dagResponse = null;
         	// Boolean becomes a name Dag holding true or false, Character a one-character string,
         	// and Byte, Short, Integer and Long integer Dags; Float and Double keep their own Dag
         	// kinds.
         	if (returnVal instanceof String) {
      			 dagResponse = DagUtil.createStringDag((String)returnVal);
         	} else if (returnVal instanceof Boolean) {
      			dagResponse = DagUtil.createNameDag(((Boolean)returnVal).toString());
         	} else if (returnVal instanceof Byte) {
      			dagResponse = DagUtil.createIntDag(((Byte)returnVal).intValue());
        	} else if (returnVal instanceof Character) {
      			dagResponse = DagUtil.createStringDag(((Character)returnVal).toString());
           	} else if (returnVal instanceof Short) {
      			dagResponse = DagUtil.createIntDag(((Short)returnVal).intValue());
           	} else if (returnVal instanceof Integer) {
      			dagResponse = DagUtil.createIntDag(((Integer)returnVal).intValue());
           	} else if (returnVal instanceof Long) {
      			dagResponse = DagUtil.createIntDag(((Long)returnVal).longValue());
           	} else if (returnVal instanceof Float) {
      			dagResponse = DagUtil.createFloatDag((Float)returnVal);
      	  	} else if (returnVal instanceof Double) {
      			dagResponse = DagUtil.createDoubleDag((Double)returnVal);
         	}

         	// When no branch matched, as for a void method, this call leaves the event without a
         	// response.
         	if (dagResponse != null) {
          		String dotm = DagBuilder.createDotm(dagResponse);
          		event.setResponseAsDotM(dotm);
          	}

        	return true;
        } catch (Exception e) {
        	event.setResponseAsDag(DagUtil.createErrorDag(ERROR_UNEXPECTED + e));
        	return true;
        }
    }

    /**
     * Converts signature into an array of corresponding Class objects.
     * @param signature method signature in JVM descriptor form
     * @return the argument classes, or null if the signature is invalid
     */
    public static Class[] getClassObjects(String signature) {
    	// A descriptor must open with a parenthesis and hold at least one more character, so a
    	// bare ( is rejected here.
    	if (signature.charAt(0) != '(' || signature.length() < 2) {
    		return null;
    	}

		ArrayList classArray = new ArrayList();
		char type;		// next data type
		// Set only when the closing parenthesis is reached; if the arguments run to the end
		// without one, null is returned after the loop.
		boolean foundEndOfArgs = false;

		int i = 1;
		// Walks the descriptor once. i advances by one for a primitive code, or past the semicolon
		// for an object type, and the walk stops when i reaches the end. For
		// (ILjava/lang/String;)V this gives int at index 1 and String from the slice covering
		// indices 2 to 19; the parenthesis at index 20 then ends the walk.
		while (true) {
			Class classObject = null;
			type = signature.charAt(i);
			switch (type) {
				case 'Z':
				case 'B':
				case 'C':
				case 'S':
				case 'I':
				case 'J':
				case 'F':
				case 'D' :
					classObject = getClassObject(Character.toString(type));
					i++;
					break;

				case 'L' :	// starts with object definition
					int semicolon = signature.indexOf(';', i);
					if (semicolon == -1) {
						return null;
					}
					// The slice keeps the leading L and the trailing semicolon; getClassObject
					// strips both before loading the class.
					classObject = getClassObject(signature.substring(i, semicolon + 1));
					i = semicolon + 1;
					break;

				case '['	: //Arrays not handled
					return null;

				case ')' :
					foundEndOfArgs = true;
					// The return type after the parenthesis is resolved but never added. i is set
					// to the end, so the break below runs before the null check, and an unresolved
					// return type such as V does not fail the descriptor.
					classObject = getClassObject(signature.substring(i + 1, signature.length()));
					i = signature.length();
					break;
				default : //Invalid signature
					return null;
			}

			// Reaching the end breaks before the null check and the add, so the element that ends
			// the string is not kept. If that element was an argument, as in (I, foundEndOfArgs is
			// still false and null is returned.
			if (i == signature.length()) {
				break;
			}
			if (classObject == null) {
				return null;
			}

			classArray.add(classObject);
		}

		//Return Class[] representing arguments
		if (foundEndOfArgs) {
			Object[] objects = classArray.toArray();
			// A descriptor with no arguments, such as ()V, yields a zero-length array, which
			// getMethod matches against a no-argument method.
			if (objects.length == 0) {
				Class[] empty = {};
				return empty;
			}
			Class[] classObjects = new Class[objects.length];
			for (int j = 0; j < objects.length; j++) {
				classObjects[j] = (Class)objects[j];
			}
			return classObjects;
		} else {
			return null;
		}
    }

    /**
     * Maps one descriptor element to a Class. A primitive code gives its primitive class, and
     * L...; gives the named class with slashes turned to dots. Anything else, arrays included,
     * gives null, and so does any exception, such as a class that cannot be loaded.
     */
    public static Class getClassObject(String signatureElem) {
    	try {
    		if (signatureElem == null || signatureElem.length() == 0) {
    			// Class.forName cannot load the name void, so this throws and the catch returns
    			// null; when the element follows the closing parenthesis, getClassObjects discards
    			// the result anyway.
    			return Class.forName("void");
    		}

    		char type = signatureElem.charAt(0);
    		switch (type) {
    			case 'Z' :
    				return boolean.class;
    			case 'B' :
    				return byte.class;
    			case 'C' :
    				return char.class;
    			case 'S' :
    				return short.class;
    			case 'I' :
    				return int.class;
    			case 'J' :
    				return long.class;
    			case 'F' :
    				return float.class;
    			case 'D' :
    				return double.class;

    			case 'L' : //Object
    				// For Ljava/lang/String; the slice from 1 to length minus 1 is
    				// java/lang/String, which is loaded as java.lang.String.
    				return Class.forName(signatureElem.substring(1, signatureElem.length() - 1).replace('/', '.'));

    			case '['	: //Arrays not handled
    			default : //Invalid signature
    				return null;
    		}
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Converts the Dag representation into an object of the corresponding type
     * @param argument Dag to be converted
     * @param classObject type definition against which to check dag against
     * @return obj on success, null if the dag type does not fit
     */
    public static Object getObjectFromDag(Dag argument, Class classObject) {
    	// The raw data string is read up front and returned unchanged for String parameters and
    	// for any parameter type not matched below.
    	String object = argument.getData();

    	// dag types 1 and 2 are read as integers, 7 and 8 as text
    	if (classObject.equals(String.class)) {
    		return object;
    	} else if (classObject.equals(boolean.class)) {
    		if (argument.getType() == MapleNumbers.INTPOS_CASE || argument.getType() == MapleNumbers.INTNEG_CASE) {
    			// Any non-zero integer, positive or negative, maps to TRUE.
    			if (DagUtil.parseInt(argument) == 0) {
    				return Boolean.FALSE;
    			} else {
    				return Boolean.TRUE;
    			}
    		} else if (argument.getType() == MapleNumbers.STRING_CASE || argument.getType() == MapleNumbers.NAME_CASE) {
				// Text becomes TRUE only for true in any letter case; any other text gives FALSE,
				// never null.
				return Boolean.valueOf(object);
    		} else {
    			return null;
    		}
    	} else if (classObject.equals(byte.class)) {
     		if (argument.getType() == MapleNumbers.INTPOS_CASE || argument.getType() == MapleNumbers.INTNEG_CASE) {
				// The cast keeps only the low eight bits, so an integer 300 arrives as 44 and 200
				// as -56.
				return new Byte((byte)DagUtil.parseInt(argument));
     		} else if (argument.getType() == MapleNumbers.STRING_CASE || argument.getType() == MapleNumbers.NAME_CASE) {
				// Non-numeric or out-of-range text makes valueOf throw NumberFormatException,
				// which is not caught here.
				return Byte.valueOf(object);
     		} else {
    			return null;
    		}
    	} else if (classObject.equals(char.class)) {
			// Any Dag kind is accepted and only its first character is used, so data ab gives a.
			return new Character(object.charAt(0));
    	} else if (classObject.equals(short.class)) {
     		if (argument.getType() == MapleNumbers.INTPOS_CASE || argument.getType() == MapleNumbers.INTNEG_CASE) {
				// The cast keeps the low sixteen bits, so 70000 arrives as 4464.
				return new Short((short)DagUtil.parseInt(argument));
     		} else if (argument.getType() == MapleNumbers.STRING_CASE || argument.getType() == MapleNumbers.NAME_CASE) {
				return Short.valueOf(object);
     		} else {
    			return null;
    		}
    	} else if (classObject.equals(int.class)) {
       		if (argument.getType() == MapleNumbers.INTPOS_CASE || argument.getType() == MapleNumbers.INTNEG_CASE) {
				return new Integer(DagUtil.parseInt(argument));
     		} else if (argument.getType() == MapleNumbers.STRING_CASE || argument.getType() == MapleNumbers.NAME_CASE) {
				return Integer.valueOf(object);
     		} else {
    			return null;
    		}
    	} else if (classObject.equals(long.class)) {
       		if (argument.getType() == MapleNumbers.INTPOS_CASE || argument.getType() == MapleNumbers.INTNEG_CASE) {
				return new Long(DagUtil.parseLong(argument));
     		} else if (argument.getType() == MapleNumbers.STRING_CASE || argument.getType() == MapleNumbers.NAME_CASE) {
				return Long.valueOf(object);
     		} else {
    			return null;
    		}
    	} else if (classObject.equals(float.class)) {
      		if (argument.getType() == MapleNumbers.FLOAT_CASE)  {
       			// mantissa and exponent
      			long base = DagUtil.parseLong(argument.getChild(0));
      			long expo = DagUtil.parseLong(argument.getChild(1));
				// The value is the mantissa times ten to the exponent, computed in double and then
				// narrowed; mantissa 314 with exponent -2 gives 3.14.
				return new Float((float)(base * Math.pow(10.0, expo)));
      		} else if (argument.getType() == MapleNumbers.RATIONAL_CASE) {
      			long numer = DagUtil.parseLong(argument.getChild(0));
      			long denom = DagUtil.parseLong(argument.getChild(1));
				// Float division, so 1 over 4 gives 0.25, and a zero denominator yields an
				// infinity or NaN instead of an exception.
				return new Float((float)numer / denom);
      		} else {
    			return null;
    		}
    	} else if (classObject.equals(double.class)) {
       		if (argument.getType() == MapleNumbers.FLOAT_CASE) {
    			// mantissa and exponent
      			long base = DagUtil.parseLong(argument.getChild(0));
      			long expo = DagUtil.parseLong(argument.getChild(1));
				return new Double(base * Math.pow(10.0, expo));
    		} else if (argument.getType() == MapleNumbers.RATIONAL_CASE) {
      			long numer = DagUtil.parseLong(argument.getChild(0));
      			long denom = DagUtil.parseLong(argument.getChild(1));
				// Both parts are widened before dividing, so 1 over 3 keeps double precision, and
				// a zero denominator again gives an infinity or NaN.
				return new Double(((double)numer) / ((double)denom));
      		} else {
    			return null;
    		}
    	} else {
    		// Other parameter types receive the raw string; if it does not fit, invoke throws and
    		// processJava reports an unexpected error.
    		return object;
    	}
     }
}
