/*
 * Sends every kind of kernel output to a redirector instead of the screen. Text and characters
 * pass through unchanged, and errors and warnings are parsed and given a prefix. Math results are
 * either pretty-printed by a TTYFormatter into a buffering writer or written as plain text,
 * depending on the prettyprint property. I/O failures are printed to standard error and not
 * rethrown. The error and warning handlers return false and the others return true.
 */
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.client.kernelresult.KernelRedirectResult;
import com.tallezo.client.prettyprinter.TTYFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class RedirectedKernelListener extends KernelAdapter {
  protected KernelListener parent;
  protected KernelRedirectResult.Redirector redirector;
  protected KernelConnection connection;

  public RedirectedKernelListener(KernelConnection connection, KernelRedirectResult.Redirector redirector) {
    this.redirector = redirector;
    this.connection = connection;
  }

  public void setParentListener(KernelListener parent) {
    this.parent = parent;
  }

  public void writeInput(String input) {
    try {
      // Echoes the input after the current prompt and ends it with a newline, as a terminal
      // transcript would show it.
      redirector.writeString(this.connection.getInterfaceProperties().getValue("prompt") + input + "\n");
    } catch (IOException ie1) {
      ie1.printStackTrace(System.err);
    }
  }


  public boolean processText(KernelEvent event) {
    try {
      redirector.writeString(event.getText());
    } catch (IOException ie1) {
      ie1.printStackTrace(System.err);
    }
    return true;
  }

  public boolean processChar(KernelEvent event) {
    try {
      redirector.writeString(event.getText());
    } catch (IOException ie1) {
      ie1.printStackTrace(System.err);
    }
    return true;
  }

  public boolean processError(KernelEvent event) {
    try {
      KernelErrorResult.FormattedErrorMessage ed = KernelErrorResult.parseErrorMessage(event);
      String errorMessage = "Error: " + ed.getText();

      // we have the error message, so lets send it back

      redirector.writeString(errorMessage);
      redirector.writeString("\n");
    } catch (Exception e1) {
      e1.printStackTrace(System.err);
    }

    return false;
  }

  public boolean processWarning(KernelEvent event) {
    try {
      KernelErrorResult.FormattedErrorMessage ed = KernelErrorResult.parseErrorMessage(event);
      String warnMessage = "Warning: " + ed.getText();

      // we have the warning message, so lets send it back
      redirector.writeString(warnMessage);
      redirector.writeString("\n");
    } catch (Exception e1) {
      e1.printStackTrace(System.err);
    }

    return false;
  }

  public boolean processRealMath(KernelEvent event){
    try {
    	// Prettyprint values 1 to 3 select formatted output, and any other value, such as 0,
    	// writes the raw event text. A null property raises NullPointerException when the switch
    	// unboxes it, and that exception leaves this method.
    	Integer iValue = (Integer)connection.getInterfaceProperties().getValue("prettyprint");
        switch(iValue)
        {
        	case 1:
        	case 2:
        	case 3:
                final TTYFormatter f = new TTYFormatter();

                final TTYWriter writer = new TTYWriter(redirector);
                Dag dag = event.getDag();
                dag = DagBuilder.normalize(dag);
                // The screen width is used both as the formatter's break width and as the display
                // width.
                int width = ((Integer)connection.getInterfaceProperties().getValue(KernelInterfaceProperties.PROPERTY_SCREEN_WIDTH)).intValue();
                f.setBreakWidth(width);
                f.display(dag,writer,width);
                // Closing the PrintWriter closes the TTYStream, which flushes it. Without this
                // step, output shorter than 4000 characters would never reach the redirector.
                writer.close();
        		break;

        	default:
                redirector.writeString(event.getText() + "\n");
                break;
        }
    } catch (IOException ie1) {
      ie1.printStackTrace(System.err);
    }
    return true;
  }

  public KernelListener getParentListener() {
    return parent;
  }
  
  public KernelRedirectResult.Redirector getRedirector(){
	  return redirector;
  }

  private static class TTYWriter extends PrintWriter {
    private TTYWriter(KernelRedirectResult.Redirector redirector) {
      // Autoflush is off, so text reaches the redirector only when the buffer fills or on flush or
      // close.
      super(new TTYStream(redirector), false);
    }
  }

  /**
   * Buffers characters and forwards them as one string when 4000 are held, or on flush or close.
   * TTYWriter hands it characters, not encoded bytes, so every letter is kept.
   */
  private static class TTYStream extends Writer {

    private static final int BUFFER_SIZE = 4000;
    private int offset;
    private char buffer[];

    private KernelRedirectResult.Redirector redirector;

    private TTYStream(KernelRedirectResult.Redirector redirector) {
      this.redirector = redirector;
      buffer = new char[BUFFER_SIZE];
      offset = 0;
    }

    /**
     * Sends the held characters and resets offset. When offset is 0 it sends an empty string.
     */
    public void update() throws IOException {
      redirector.writeString(new String(buffer,0,offset));
      offset = 0;
    }

    /**
     * Example: with offset at 3990 and len at 25, the first 10 characters fill the buffer and
     * trigger update, and the other 15 start a new buffer that ends at offset 15.
     */
    public void write(char array[], int off, int len) throws IOException {
      for(int i = off; i<off + len; i++){
    	  buffer[offset++] = array[i];
    	  if (offset == BUFFER_SIZE) {
    		  update();
    	  }      
      }
    }

    /**
     * Only flushes, so the buffer can still be written afterwards. A flush failure is printed
     * rather than thrown.
     */
    public void close() {
      try {
        flush();
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    public void flush() throws IOException {
      update();
    }

    public void write(int ch) throws IOException {
      buffer[offset++] = (char) ch;
      if(offset == BUFFER_SIZE) {
        update();
      }
    }

  }

}
