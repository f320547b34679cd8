package com.tallezo.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Utility class for logging information in the Client
 * 
 * The purpose of priorities is to order the logging requests by their significance and to filter them. 
 * Throughout log4j documentation, we will consider this set of levels: 
 *   DEBUG < INFO < WARN < ERROR < EMERG. 
 * For example, a logging request at level INFO is said to have the level INFO. 
 * A category is said to be enabled for a logging request if its level is higher or equal to its effective 
 * level. Otherwise, the request is said to be disabled.
 *
 * A category with a priority for which no value is explicitly set will inherit the priority from the first 
 * ancestor that has an explicitly set priority. For example, if we set the priority of the "com.wombat" 
 * category to WARN, then all other categories below in the hierarchy, such as "com.wombat.nutgoesnuts" will 
 * also be set to WARN unless they have their priority explicitly set. 
 * In the absence of a clear indication, the default priority for a category is DEBUG. 
 * 
 */
public class Logger {
    /**
     * Every member is static, so the constructor only blocks instantiation from outside the
     * package and subclasses.
     */
    protected Logger() {}       // don't allow instances of this class to be created

    /**
     * Holds one category object per category string, so repeated logging to a category reuses the
     * object built through reflection.
     */
    private static HashMap categoryMap = new HashMap();

    /**
     * True only while the logging class and every method below were found and the last activate or
     * deactivate call did not fail. Each log method checks it first, so nothing is logged until
     * activate succeeds.
     */
    private static boolean loggingActivated = false;

    private static Class loggerClass = null;
    private static Class categoryClass = null;

    /**
     * These stay null until initializeMethods completes. When loggingActivated is true they are
     * all set, which is what lets the log methods invoke them unchecked.
     */
    private static Constructor categoryConstructor = null;
    private static Method initOnMethod = null;
    private static Method initOffMethod = null;
    private static Method debug1Method = null;
    private static Method debug2Method = null;
    private static Method info1Method = null;
    private static Method info2Method = null;
    private static Method warn1Method = null;
    private static Method warn2Method = null;
    private static Method error1Method = null;
    private static Method error2Method = null;
    private static Method emerg1Method = null;
    private static Method emerg2Method = null;
    private static Method isDebugEnabledMethod = null;
    private static Method isInfoEnabledMethod = null;

    /**
     * returns the Category object associated with the specified category String
     * creates a new Object of this category does not exist
     * 
     * @param category   The category used to log the information
     * @return           The category associated with the category String, null if they do not exist
     */
    private static Object getCategoryObject(String category) {
        // Returns the cached object when present. A construction failure returns null and caches
        // nothing, so the next call for that category tries again.
        Object categoryObject = null;
        
        if (categoryMap.containsKey(category))
            return categoryMap.get(category);

        Object [] args = new Object[] {category};
        try {
            // The constructor takes the category name as its only argument.
            categoryObject = categoryConstructor.newInstance(args);
            categoryMap.put(category, categoryObject);
        } catch (Exception e) {
            // do nothing
        }
        
        return categoryObject;
    }
    
    /**
     * method called to look up the logging methods of the logger class by reflection
     *
     */
    private static void initializeMethods() throws java.lang.ClassNotFoundException, java.lang.NoSuchMethodException {
        categoryClass = Class.forName("com.ibm.log4j.Category");

        Class [] args = new Class[]{java.lang.String.class};
        // getDeclaredConstructor also finds a non-public constructor. If it is not accessible,
        // newInstance throws and getCategoryObject returns null.
        categoryConstructor = categoryClass.getDeclaredConstructor(args);
        Class [] emptyArgs = new Class[0];
        Class [] stringArgs = {java.lang.String.class};
        // getMethod matches parameter types exactly, so the category overloads must be declared
        // with the category class itself.
        Class [] categoryArgs = {categoryClass};
        Class [] categoryStringArgs = {categoryClass, java.lang.String.class};
            
        // Every method is later invoked with the Class object as receiver. That only works for
        // static methods, because Method.invoke ignores the receiver for them.
        initOnMethod      = loggerClass.getMethod("initOn", stringArgs);
        initOffMethod     = loggerClass.getMethod("initOff", emptyArgs);
        debug1Method      = loggerClass.getMethod("debug", stringArgs);
        debug2Method      = loggerClass.getMethod("debug", categoryStringArgs);
        info1Method       = loggerClass.getMethod("info", stringArgs);
        info2Method       = loggerClass.getMethod("info", categoryStringArgs);
        warn1Method       = loggerClass.getMethod("warn", stringArgs);
        warn2Method       = loggerClass.getMethod("warn", categoryStringArgs);
        error1Method      = loggerClass.getMethod("error", stringArgs);
        error2Method      = loggerClass.getMethod("error", categoryStringArgs);
        emerg1Method      = loggerClass.getMethod("emerg", stringArgs);
        emerg2Method      = loggerClass.getMethod("emerg", categoryStringArgs);

        isDebugEnabledMethod      = loggerClass.getMethod("isDebugEnabled", categoryArgs);
        isInfoEnabledMethod       = loggerClass.getMethod("isInfoEnabled", categoryArgs);
    }
    
    /**
     * method called to activate the logger
     *
     */
    private static void initializeLogger() {
        try {
            loggerClass = Class.forName("com.ibm.log4j.WMILogging");
            // Set before the method lookup. Either catch resets it, so it stays true only if the
            // class and every method were found.
            loggingActivated = true;
            initializeMethods();
        } catch (java.lang.ClassNotFoundException e) {
            loggingActivated = false;
        } catch (java.lang.NoSuchMethodException e) {
            loggingActivated = false;
        }
    }

    /**
     * Activate log4j logging using the specified config file
     * 
     * @param configFile  The location of the config file returned from log4j
     */
    public static void activate(String configFile) {
        // While logging is off, each call repeats the reflective lookup. When logging is already
        // on, initOn is simply invoked again with the new file.
        if (!loggingActivated)
            initializeLogger();

        Object [] objects = new Object[] {configFile};

        try {
            // Any failure here turns all logging off. That includes a null method left by a failed
            // lookup, or an exception thrown by initOn.
            initOnMethod.invoke(loggerClass, objects);
        } catch (Exception e) {
            loggingActivated = false;
        }
    }

    /**
     * Deactivate the logging of log4j 
     */
    public static void deactivate() {
        // Deactivating also loads the logging class if needed. After a successful initOff,
        // loggingActivated stays true, so the log methods keep calling through to the logging
        // class.
        if (!loggingActivated)
            initializeLogger();
            
        Object [] objects = new Object[0];

        try {
            initOffMethod.invoke(loggerClass, objects);
        } catch (Exception e) {
            loggingActivated = false;
        }
    }
    
    /**
     * Write the specified message to the default log file
     * @param message The message to be written to the file
     */
    public static void debug(String message) {
        // Messages are dropped silently while inactive. An invoke failure is printed to standard
        // output and leaves logging on.
        if (loggingActivated) {
            Object [] objects = new Object[] {message};
            try {
                debug1Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }
    
    /**
     * Write the specified message to the specified category
     * @param category The category to log the message
     * @param message  The message to log
     */
    public static void debug(String category, String message) {
        if (loggingActivated) {
            try {
                // A null category object, from a failed construction, is passed on to the logging
                // method as is.
                Object categoryObject = getCategoryObject(category);
                Object [] objects = new Object[] {categoryObject, message};
                
                debug2Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }
    
    /**
     * Single-message entry point for info. The typed info overloads convert their argument to a
     * string and come here.
     */
    public static void infolog(String message) {
        if (loggingActivated) {
            Object [] objects = new Object[] {message};
            try {
                info1Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }
    
    /**
     * A single String argument resolves to this overload. The message must not be null: toString
     * runs before the activation check, so null throws even when logging is off.
     */
    public static void info(Object message) {
        infolog(message.toString());
    }
    public static void info(int message) {
        infolog(Integer.toString(message));
    }
    public static void info(char message) {
        infolog(String.valueOf(message));
    }
    public static void info(long message) {
        infolog(Long.toString(message));
    }
    public static void info(double message) {
        infolog( Double.toString(message));
    }
    public static void info(float message) {
        infolog(Float.toString(message));
    }
    public static void info(boolean message) {
        infolog(String.valueOf(message));
    }

    /**
     * Write the specified message to the specified category
     * @param category The category to log the message
     * @param message  The message to log
     */
    public static void info(String category, String message) {
        if (loggingActivated) {
            try {
                Object categoryObject = getCategoryObject(category);
                Object [] objects = new Object[] {categoryObject, message};

                info2Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }
    
    public static void warn(String message) {
        if (loggingActivated) {
            Object [] objects = new Object[] {message};

            try {
                warn1Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    /**
     * Write the specified message to the specified category
     * @param category The category to log the warning
     * @param message  The message to log
     */
    public static void warn(String category, String message) {
        if (loggingActivated) {
            try {
                Object categoryObject = getCategoryObject(category);
                Object [] objects = new Object[] {categoryObject, message};

                warn2Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    /**
     * Logs a lone newline.
     */
    public static void error() {
        errorlog("\n");
    }
    /**
     * A single String argument resolves here. A null message throws before the activation check.
     */
    public static void error(Object message) {
        errorlog(message.toString());
    }
    
    public static void errorlog(String message) {
        if (loggingActivated) {
            Object [] objects = new Object[] {message};

            try {
                error1Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    /**
     * Write the specified message to the specified category
     * @param category The category to log the error
     * @param message  The message to log
     */
    public static void error(String category, String message) {
        if (loggingActivated) {
            try {
                Object categoryObject = getCategoryObject(category);
                Object [] objects = new Object[] {categoryObject, message};

                error2Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    public static void emerg(String message) {
        if (loggingActivated) {
            Object [] objects = new Object[] {message};

            try {
                emerg1Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    /**
     * Write the specified message to the specified category
     * @param category The category to log the emergency
     * @param message  The message to log
     */
    public static void emerg(String category, String message) {
        if (loggingActivated) {
            try {
                Object categoryObject = getCategoryObject(category);
                Object [] objects = new Object[] {categoryObject, message};

                emerg2Method.invoke(loggerClass, objects);
            } catch (Exception e) {
                System.out.println("Exception: " + e.toString());
            }
        }
    }

    /**
     * Logging by explicit priority is not supported; this method does nothing.
     * 
     * @param priority  Message priority - "DEBUG|INFO|WARN|ERROR|EMERG"
     * @param category  Message category
     * @param message   Message to be written to the channel
     */
    public static void log(String priority, String category, String message) {
    }

    /**
     * Check if debug messages for the specified category are enabled
     * 
     * @param category The category to check for
     * @return         True if debugging is enabled on this category
     */
    public static boolean isDebugEnabled(String category) {
        // Returns false without loading anything while logging is inactive.
        if (!loggingActivated)
            return false;
        
        boolean isEnabled = false;

        try {
            Object categoryObject = getCategoryObject(category);
            Object [] objects = new Object[] {categoryObject};

            // A non-Boolean result, including null, counts as disabled, as does any exception.
            Object val = isDebugEnabledMethod.invoke(loggerClass, objects);
            if (!(val instanceof Boolean))
                return false;

            isEnabled = ((Boolean)val).booleanValue();
        } catch (Exception e) {
            isEnabled = false;
        }
        
        return isEnabled;
    }

    /**
     * Check if informational messages for the specified category are enabled
     * 
     * @param category The category to check for
     * @return         True if informational messages are enabled on this category
     */
    public static boolean isInfoEnabled(String category) {
        if (!loggingActivated)
            return false;

        boolean isEnabled = false;

        try {
            Object categoryObject = getCategoryObject(category);
            Object [] objects = new Object[] {categoryObject};

            Object val = isInfoEnabledMethod.invoke(loggerClass, objects);
            if (!(val instanceof Boolean))
                return false;

            isEnabled = ((Boolean)val).booleanValue();
        } catch (Exception e) {
            isEnabled = false;
        }
        
        return isEnabled;
    }
}
