package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DotMParseError;

public class KernelEvent {

    private int theType;
    private KernelListener source;

    public static final String NULL_DAG_DOTM = "6\"";

    /*
     *  A stream event's tokens which will arrive over many messages, all will
     *  be identified with the same streamName
     */
    private String streamName;

    private String replyAsText; // the raw reply, in text form
    private String replyAsDotM; // the raw reply, in DotM form

    private Dag replyAsDAG; // the reply, as a Dag

    private String toKernel; // the reply that can be sent back on the socket

    /**
     *  The KernelConnection for this event.
     */
    private KernelConnection kernelConnection;
    
    /**
     * Typical constructor for a KernelEvent.
     * @param type Should be one of the constants defined in the KernelConstants interface.
     * @param reply An array of characters that represents the data to be processed.
     * @param isDotm True if the reply is in DotM form.  False if it is text.
     */
    public KernelEvent( int type, char[] reply, boolean isDotm,
                        KernelListener listener ) {

        if (isDotm) {
            this.replyAsDotM = new String( reply );
        } else {
            String temp = String.valueOf( reply );
            // remove the newline character
            this.replyAsText = temp.substring( 0, temp.length() - 1 );

            // remove everything after the first zero char
            int index = this.replyAsText.indexOf( 0 );
            if (index >= 0) {
                this.replyAsText = this.replyAsText.substring( 0, index );
            }
        }
        this.theType = type;
        this.toKernel = null;
        this.source = listener;
        this.streamName = null; // just to be thorough
    }

    /**
     * Typical constructor for a KernelEvent.
     * @param type Should be one of the constants defined in the KernelConstants interface.
     * @param reply A String that represents the data to be processed.
     * @param isDotm True if the reply is in DotM form.  False if it is text.
     */
    public KernelEvent( int type, String reply, boolean isDotm,
                        KernelListener listener ) {
        this.theType = type;
        if (isDotm) {
            this.replyAsDotM = reply;
        } else {
            this.replyAsText = reply;
        }
        this.toKernel = null;
        this.source = listener;
        this.streamName = null; // just to be thorough
    }

    public KernelListener getSource() {
        return this.source;
    }
    
    public void setKernelConnection(KernelConnection kernelConnection){
        this.kernelConnection = kernelConnection;
    }
    
    public KernelConnection getKernelConnection(){
        return this.kernelConnection;
    }
    
    /**
     * Gets the unique kernel id for the event.
     * @return the unique kernel id for the event or -1 if one has not been set.
     */
    public int getKernelID(){
      return kernelConnection == null ? -1 : kernelConnection.getKernelID();
    }

    public int getType() {
        return this.theType;
    }
    public void setType( int theType ) {
        this.theType = theType;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName( String streamName ) {
        this.streamName = streamName;
    }

    public boolean isStreamCall() {
        if (streamName != null) {
            return true;
        }
        return false;
    }

    public String getText() {
        if (this.replyAsText == null) {
            this.buildText();
        }
        return this.replyAsText;
    }

    public String getDotm() {
        return this.replyAsDotM;
    }

    public Dag getDag() {
        if (this.replyAsDotM == null || this.replyAsDAG != null) {
            return this.replyAsDAG;
        }
        this.buildDAG();
        return this.replyAsDAG;
    }

    public void buildDAG() {
        if (this.replyAsDotM == null || this.replyAsDAG != null) {
            return;
        }

        try {
            if (this.replyAsDotM.length() > 16000000) {
                // very large replies: copy the low byte of each char directly
                byte[] dotMData;
                dotMData = new byte[ this.replyAsDotM.length() ];
                this.replyAsDotM.getBytes( 0, this.replyAsDotM.length(),
                        dotMData, 0 );
                this.replyAsDAG = DagBuilder.createDag( dotMData );
            } else {
                this.replyAsDAG = DagBuilder.createDag( this.replyAsDotM
                        .getBytes( "ISO-8859-1" ) );
            }

        } catch( DotMParseError dpe ) {
            throw dpe;
        } catch( Exception e ) {
            this.replyAsDAG = DagConstants.EMPTY;

        }

    }

    private void buildText() {

        if (this.replyAsText == null) {
            this.buildDAG(); // just make sure the DAG is there

            if (this.replyAsDAG != null) {
                Dag normalizedDag = DagBuilder.normalize( this.replyAsDAG );
                this.replyAsText = DagBuilder.lPrint( normalizedDag );

                if (this.replyAsText != null) {
                    if ((streamName != null) && streamName.equals( "CHAR" )) {
                        if (this.replyAsText.charAt( 0 ) == '"') {
                            if (this.replyAsText.charAt( this.replyAsText
                                    .length() - 1 ) == '"') {
                                this.replyAsText = this.replyAsText.substring( 1,
                                        this.replyAsText.length() - 1 );
                            }
                        }
                    }
                }
            }
        }
    }

    public String getReply() {
        return getText();
    }

    public void setResponseForKernel( String response ) {
        this.toKernel = response;
    }

    public void setResponseAsDag( Dag dag ) {
        this.toKernel = DagBuilder.createDotm( dag, false );
    }

    public void setResponseAsText( String text ) {
        this.toKernel = text;
    }

    public void setResponseAsDotM( String dotm ) {
        this.toKernel = dotm;
    }

    public String getResponseForKernel() {
        return this.toKernel;
    }
}
