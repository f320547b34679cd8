package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelCommunicationError;
import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.dag.DotMParseError;

/*
 * This class keeps track of all the kernel results classes.  Knowing the kernel result type
 * of interest, either for generating the result, or for processing a kernel result,
 * the KernelResult object can quickly be retrieved from this descriptor.
 */
public class KernelResultsDescriptor {

    // any string identifiers of kernel result types go here
    static String[] kernelResultsClasses =  {"",    // kernel indexes from 1, so fill the 0 spot
                                "KernelErrorResult",
                                "KernelStatusResult",
                                "KernelPlotResult",         
                                "KernelRealMathResult",     
                                "KernelReadlineResult",      
                                "KernelRedirectResult",
                                "KernelCallbackResult",
                                "KernelQueryInterruptResult",
                                "KernelStreamResult",
                                "KernelTextResult",                 
                                "KernelResultResult",               
                                "KernelNoneResult", 
                                "KernelPlot3DResult",
                                "KernelHelpResult",
                                "KernelPrintResult",
                                "KernelStartResult",
                                "KernelWarnResult",
                                "KernelLogoResult",
                                "KernelDoneResult",
                                "KernelCharResult",
                                "KernelInterruptResult",
                                "KernelIniErrorResult",
                                "KernelIniWarnResult"
                                };

    // when AbstractKernelResult objects are needed, we store a global array of objects
    // and select the appropriate one for use.
    private static AbstractKernelResult[] kernelResults = new AbstractKernelResult[ kernelResultsClasses.length ];
    /**
     * Index in this table equals the kernel result type id, so order matters: KernelErrorResult
     * must stay at 1 and KernelRedirectResult at 6. Names must be simple class names in this
     * package.
     */
    static int resultCount;

    public static final String KERNEL_ERROR_RESULT_NOT_FOUND = "An unknown Maple Callback was received from the kernel." +
                                                                                                                             " Type index: ";

    // this will take a kernel result type (not the result type of the object) and create the appropriate
    // KernelResultObject and assign it to the final global.
    private static void readClass(int i) {
        // Instantiated through the no-argument constructor. On failure the slot stays null, so the
        // next request tries again. Slot 0 never loads, since its name is empty.
        try {
            String s = "com.tallezo.client.kernelresult." + kernelResultsClasses[ i ];
            Class c = Class.forName( s );
            kernelResults[i] = (AbstractKernelResult)c.newInstance();
        } catch (Exception ie)  {
            System.err.println("can't create " + kernelResultsClasses[i]);
            ie.printStackTrace();
        }
    }

    // this only instantiates the object when it is needed.
    // an object of KernelResult will not be brought in unless requests are made to it via this method.
    protected static AbstractKernelResult getKernelResult( int index ) {
        // Created on first use and cached for every later call.
        if (kernelResults[index] == null) {
            readClass(index);
        }
        return kernelResults[index];
    }

    /**
     * Reads the kernel result of the given type from the connection and returns it as an event.
     */
    public static KernelEvent createKernelEvent(KernelConnection connection, int type, KernelListener listener) { 
        KernelEvent e = null;
        try {
            // A type outside the table throws KernelCommunicationError, which is not caught here.
            if(type > -1 && type < kernelResults.length) {
                AbstractKernelResult kr = getKernelResult(type);
                e = kr.readResults(connection.getClientInputStream(), listener);
                // A dag parse failure is turned into an error event that carries the parse
                // message.
                e.buildDAG();
            } else {
                throw new KernelCommunicationError( KERNEL_ERROR_RESULT_NOT_FOUND + type );
            }
        } catch (DotMParseError dpe) {
            e = KernelErrorResult.create(dpe.getMessage(), listener);
        }
        // The connection is attached on both the normal and the parse-error path.
        e.setKernelConnection( connection );
        return e;
    }


    /**
     * Dispatches through the type's own fireEvent, walking up the listener's parents until one
     * handles the event.
     */
    public static boolean processEvent(int type, KernelListener listener, KernelEvent e) {
        AbstractKernelResult kr = getKernelResult(type);
        return kr.processEvent(listener, e);
    }
}
