/*
 * Reads redirect callbacks as dotm, tags them with the REDIRECT stream and routes them to
 * processRedirect on listeners. A Redirector parsed from such an event opens a FileWriter for the
 * named file in overwrite or append mode. When no file is named, it clears its state and
 * unregisters the kernel's redirected listener instead. When setup throws, it does the same and
 * also sends an error evaluation back to the kernel.
 */
package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.RedirectedKernelListener;
import com.tallezo.client.dag.Dag;
import com.tallezo.util.Slashifier;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class KernelRedirectResult extends AbstractKernelResult {
    public KernelRedirectResult() {
        super(MapleNumbers.MCB_REDIRECT);
    }
    
    public KernelEvent readResults(InputStream is, KernelListener listener) {
        KernelEvent e = readDotm(is, listener);
        e.setStreamName("REDIRECT");
        return e;
    }

    public boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processRedirect(e);
    }

    public static RedirectedKernelListener createDefaultRedirectedKernelListener( KernelConnection connection, Redirector redirector ) {
        return new RedirectedKernelListener( connection, redirector );
    }

    public static Redirector parseKernelRedirectResult(int kernelID, KernelEvent e) {
        return new Redirector(kernelID, e);
    }

    /**
     * Helper class which keeps track of the redirection of a kernel resource
     * to a different location.
     */
    public static class Redirector {
    	
    	/**
    	 * Internal states; cancelled and inactive share 0, so isActive and isCancelled treat them
    	 * alike.
    	 */
    	public static final int REDIRECT_MODE_CANCELLED = 0;
        public static final int REDIRECT_MODE_INACTIVE = 0;
        public static final int REDIRECT_MODE_OVERWRITE = 1;
        public static final int REDIRECT_MODE_APPEND = 2;
        
        /**
         * Mode values as sent by the kernel, mapped to the internal states in the constructor.
         */
        public static final int REDIRECT_ARGUMENT_OVERWRITE = 0;
        public static final int REDIRECT_ARGUMENT_APPEND = 1;


        protected String filename;
        protected int redirectMode;
        private FileWriter file;
        private int kernelID;


        private Redirector() {
            redirectMode = REDIRECT_MODE_CANCELLED;
            filename = null;
            file = null;
        }
        
        /**
         * Expects an expression sequence of file name then mode, and treats an empty name as none.
         * Any other shape leaves redirectMode at 0 (cancelled) and filename null.
         */
        protected Redirector( int kernelId, KernelEvent e ) {
        	try {
        		kernelID = kernelId;
        		Dag  dag = e.getDag();
	        	filename = null;
	            if ( dag.getType() == MapleNumbers.EXPSEQ_CASE && dag.getLength() >= 2 ) {
	                Dag filenameDag = dag.getChild( 0 );
	                Dag modeDag = dag.getChild( 1 );
	                filename = filenameDag != null ? filenameDag.getData() : null;
	                if( filename != null && filename.length() == 0 ) {
	                    filename = null;
	                }
	                // A mode text of 1 becomes REDIRECT_MODE_APPEND (2), so the writer appends; 0
	                // becomes overwrite (1); other numbers cancel. A non-numeric mode throws into
	                // the catch below.
	                redirectMode = modeDag != null ? Integer.parseInt( modeDag.getData() ) : REDIRECT_MODE_CANCELLED;
	                if ( redirectMode == REDIRECT_ARGUMENT_OVERWRITE ) {
	                    redirectMode = REDIRECT_MODE_OVERWRITE;
	                } else if ( redirectMode == REDIRECT_ARGUMENT_APPEND ) {
	                    redirectMode = REDIRECT_MODE_APPEND;
	                } else {
	                    // the redirect mode was not overwrite or append, so we will cancel it
	                    redirectMode = REDIRECT_MODE_CANCELLED;
	                }
	            }
	            if ( filename != null ) {
	            	openFile(filename);
	            } else {
	                this.finishRedirector();
	            }
        	} catch ( Exception ex ) {
        		// Concatenation turns a null name into the text null so the message can still be
        		// built.
        		String err = filename + "";
        		finishRedirector();
        		KernelProxy.getInstance().urgentInternalEvaluate( kernelId, e.getSource(), createErrorMessage( err ), MapleNumbers.MRF_MapleEvaluateTextToDotm );
			}
        }
        
        
        /**
         * For a name out.txt, after Slashifier, this yields ERROR("cannot open file \"out.txt\" to
         * write to"):
         */
        private String createErrorMessage( String errfilename )
        {
        	StringBuffer err = new StringBuffer( "ERROR(\"" );
        	err.append( "cannot open file \\\"" );
        	errfilename = Slashifier.slashify( errfilename );
        	err.append( errfilename );
        	err.append( "\\\" to write to" );
        	err.append( "\"):" );

        	return err.toString();
        }

        /**
         * Closes any writer, resets to cancelled and removes the kernel's redirected listener. If
         * closing throws, the exception is swallowed and the later resets are skipped.
         */
        private void finishRedirector()
        {
        	try {
        		closeFile();
        		filename = null;
	            file = null;
	            redirectMode = REDIRECT_MODE_CANCELLED;
	            KernelProxy.getInstance().setRedirectedListener(kernelID, null);
        	}
        	catch ( Exception ex ) { 
        		//close failed
        	}
        }
        
        public boolean isCancelled() {
        	if ( redirectMode == REDIRECT_MODE_CANCELLED ) {
        		return true;
        	}
        	return false;
        }
        
        public boolean isActive() {
        	if ( redirectMode != REDIRECT_MODE_CANCELLED ) {
        		return true;
        	}
        	return false;
        }

        public String getFilename() {
            return filename;
        }

        public int getRedirectMode(){
            return redirectMode;
        }

        public FileWriter getWriter() {
            return file;
        }
        /**
         * The append flag is read from redirectMode, so set the mode first. The old writer is
         * closed only when the new name differs from the stored one.
         */
        public void openFile( String fileName ) throws IOException{
        	if ( this.filename != null ){
        		if ( !this.filename.equals( fileName ) ){
        			file.close();
        		}
        	}
        	file = new FileWriter( fileName, (redirectMode == REDIRECT_MODE_APPEND ));
        }


        /**
         * Flushes after each write; does nothing when no writer is open.
         */
        public void writeString( String toWrite ) throws IOException {
        	if( file != null ) {
        		file.write( toWrite );
        		file.flush();
        	}
        }

        /**
         * The file field keeps its reference after closing; finishRedirector clears it.
         */
        public void closeFile() throws IOException {
        	if( file != null ) {
        		file.close();
        	}
        }
    }
}
