package com.tallezo.client.dag;

import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * A factory for building Reference Dags as they are reconstructed from a stream.
 * The reference number read from the stream is resolved to a previously built dag.
 */
public class BackrefDagFactory extends AbstractDagFactory {
    
    
    public BackrefDagFactory() {
    }
    
    
    public Dag readDotm(WmiByteArrayInputStream sr) throws IOException {
        
        // The number read is a back-reference, resolved to a dag built earlier. An unknown number
        // gives DagConstants.EMPTY rather than null.
        int len = DagBuilder.parseShortInteger(sr);
        Dag dag = DagBuilder.getDag(len);
        if (dag != null) {
            return dag;
        } 
        return DagConstants.EMPTY;
        
    }
    
    public void writeDotm(StringBuffer sb, Dag dag) {
        
    }
   
}
