package com.tallezo.util;

import java.io.PrintStream;

/**
 * Writes diagnostic messages to the console, each with its severity and the
 * class that reports it.
 */
public class WmiConsoleLog {

    /**
     * The severity of a console message.
     */
    public static final class WmiMessageSeverity {

        public static final WmiMessageSeverity INFO = new WmiMessageSeverity("INFO");

        public static final WmiMessageSeverity WARNING = new WmiMessageSeverity("WARNING");

        public static final WmiMessageSeverity ERROR = new WmiMessageSeverity("ERROR");

        private String name;

        private WmiMessageSeverity(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    private WmiConsoleLog() {
    }

    /**
     * Writes a message to the console: errors and warnings to the error stream,
     * others to the output stream.
     *
     * @param severity the severity of the message.
     * @param source the reporting object, or its class.
     * @param message the message.
     */
    public static void logMessage(WmiMessageSeverity severity, Object source, String message) {
        String sourceName = (source instanceof Class) ? ((Class)source).getName()
                : (source != null ? source.getClass().getName() : "");
        PrintStream out = (severity == WmiMessageSeverity.INFO) ? System.out : System.err;
        out.println(severity + " [" + sourceName + "] " + message);
    }
}
