package com.tallezo.client;

import com.tallezo.client.preprocessor.KernelInputPreprocessor;
import com.tallezo.util.RuntimeLocale;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class KernelConnection {

    private static final boolean DEBUG_PRINT = false;

    private KernelProxy kernelProxy;

    MapleClientSocket clientSocket;

    MapleServerSocket serverSocket;

    private CommandQueue commandQueue;

    private Vector listeners;

    private KernelInterfaceProperties interfaceProperties;

    /**
     *  When set, every sent command is also written to this listener.
     */
    private RedirectedKernelListener redirectedListener = null;

    private static int startupPort = -1; // only valid once, then it is reset

    public KernelConnection( KernelProxy kernel ) {
        this.kernelProxy = kernel;
        this.commandQueue = new CommandQueue();
        this.listeners = new Vector();

        this.interfaceProperties = new KernelInterfaceProperties( this );
    }

    CommandQueue getQueue() {
        return commandQueue;
    }

    public void queueCommand( KernelProxy.KernelTransaction t ) {
        commandQueue.push( t );
    }

    void queueUrgentCommand( KernelProxy.KernelTransaction t ) {
        commandQueue.urgent( t );
    }
    
    public void sendCommand(KernelListener listener, String command, int how ) {

        // Clean up the command, no leading or trailing spaces
        command = command.trim();

        /*
         * If we are redirecting to a file or buffer, we need to print the
         * command here.
         */
        if (redirectedListener != null) {
            redirectedListener.writeInput(command);
        }

        int len = command.length();
        if (len < 1) { // we got an empty command
            return;
        }

        /* put the commands on the queue */
        String[] commands = KernelInputPreprocessor.preprocess( command, this );

        for (int i = 0; i < commands.length; i++) {
            KernelProxy.KernelTransaction kt = kernelProxy
                                                   .createTransaction(listener,
                                                                      commands[ i ],
                                                                      how);
            queueCommand( kt );
        }
    }
    
    public void sendUrgentCommand(KernelListener listener, String command, int how ) {

        // Clean up the command, no leading or trailing spaces
        command = command.trim();

        /*
         * If we are redirecting to a file or buffer, we need to print the
         * command here.
         */
        if (redirectedListener != null) {
            redirectedListener.writeInput(command);
        }

        int len = command.length();
        if (len < 1) { // we got an empty command
            return;
        }

        /* put the commands on the queue */
        String[] commands = KernelInputPreprocessor.preprocess( command, this );

        for (int i = 0; i < commands.length; i++) {
            KernelProxy.KernelTransaction kt = kernelProxy
                                                   .createTransaction(listener,
                                                                      commands[ i ],
                                                                      how);
            queueUrgentCommand( kt );
        }
    }


    
    
    
    
    public void sendInternalCommand(KernelListener listener, String command, int how ) {

        // Clean up the command, no leading or trailing spaces
        command = command.trim();

        /*
         * If we are redirecting to a file or buffer, we need to print the
         * command here.
         */
        if (redirectedListener != null) {
            redirectedListener.writeInput(command);
        }

        int len = command.length();
        if (len < 1) { // we got an empty command
            return;
        }

        /* put the commands on the queue */
        String[] commands = KernelInputPreprocessor.preprocess( command, this );

        for (int i = 0; i < commands.length; i++) {
            KernelProxy.KernelTransaction kt = kernelProxy
                                                   .createTransaction(listener,
                                                                      commands[ i ],
                                                                      how,
                                                                      true);
            queueCommand( kt );
        }
    }
    

    public void sendUrgentInternalCommand(KernelListener listener, String command, int how ) {

        // Clean up the command, no leading or trailing spaces
        command = command.trim();

        /*
         * If we are redirecting to a file or buffer, we need to print the
         * command here.
         */
        if (redirectedListener != null) {
            redirectedListener.writeInput(command);
        }

        int len = command.length();
        if (len < 1) { // we got an empty command
            return;
        }

        /* put the commands on the queue */
        String[] commands = KernelInputPreprocessor.preprocess( command, this );

        for (int i = 0; i < commands.length; i++) {
            KernelProxy.KernelTransaction kt = kernelProxy
                                                   .createTransaction(listener,
                                                                      commands[ i ],
                                                                      how,
																	  true);
            queueUrgentCommand( kt );
        }
    }

    public void setRedirectedListener(
            RedirectedKernelListener redirectedListener ) {
        if (this.redirectedListener != null
                && this.redirectedListener != redirectedListener) {
            try {
                this.redirectedListener.getRedirector().closeFile();
            } catch (Exception ex) {
                // Don't worry about what happens here
            }

        }
        this.redirectedListener = redirectedListener;
    }

    public boolean hasEvaluationPending() {
        return !commandQueue.isEmpty();
    }

    public RedirectedKernelListener getRedirectedListener() {
        return redirectedListener;
    }

    public int getKernelID() {
        return ((KernelConnectionListener)listeners.get( 0 )).getKernelID();
    }

    public KernelInterfaceProperties getInterfaceProperties() {
        return interfaceProperties;
    }

    public void setInterfaceProperties(
            KernelInterfaceProperties interfaceProperties ) {
        this.interfaceProperties = interfaceProperties;
    }

    public void addKernelConnectionListener( KernelConnectionListener listener ) {
        listeners.add( listener );
    }

    public KernelConnectionListener removeKernelConnectionListener(
            KernelConnectionListener listener ) {
        KernelConnectionListener removed = null;
        int index = 0;
        if ((index = listeners.indexOf( listener )) > -1) {
            removed = (KernelConnectionListener)listeners.remove( index );
        }
        return removed;
    }

    void confirmListener( KernelConnectionListener listener ) {
        // if we haven't put the ConnectionListener in the Vector, do so now
        if (listeners.indexOf( listener ) == -1) {
            listeners.add( listener );
            listener.setConnection( this );
            listener.processConnection( new KernelConnectionEvent(
                                                1,
                                                2,
                                                this, listener ) );
        }
    }

    public int getNumberKernelConnectionListeners() {
        return listeners.size();
    }

    public KernelConnectionListener[] getListeners() {
        return (KernelConnectionListener[])(listeners.toArray( new KernelConnectionListener[ 0 ] ));
    }

    /**
     *  This method will force the KernelConnection to check to see if there
     *  are any ConnectionListeners using it. If none, it will allow the
     *  KernelConnection to be "Reaped" and free up system resources
     */
    public boolean tryShutdown(int kernelid) {
        boolean shutdown = false;
        int numberListeners = getNumberKernelConnectionListeners();
        if (numberListeners < 1) {
        	KernelProxy.getInstance().shutdownConnection(kernelid);
            shutdown = true;
            
        	if (commandQueue != null) {
            	synchronized (commandQueue) {
            		commandQueue.clear();
            		commandQueue.notifyAll();
            	}
            	commandQueue = null;
            }
            
            if (listeners != null) {
            	listeners.clear();
	            listeners = null;
            }
            
            interfaceProperties = null;
            redirectedListener = null;
        }

        return shutdown;

    }

    public static void setServerPort( int port ) {
        startupPort = port;
    }

    public void startSockets() throws KernelCommunicationError {

        int port = -1;

        if (startupPort > 0) {
            port = startupPort;
            startupPort = -1; // only use it once, then reset
        } else {

            /* KernelPortReady is for MapleServerSocket */
            KernelPortReady portReady = new KernelPortReady();
            serverSocket = new MapleServerSocket( portReady );
            serverSocket.setLanguage( RuntimeLocale.getDisplayEnvVariableName() );

            Thread serverthread = new Thread( serverSocket );

            serverthread.start();

            synchronized (portReady) {
                try {
                    while (!(portReady.ready || portReady.error)) {
                        portReady.wait();
                    }
                } catch (InterruptedException e) {
                }
            }

            port = (serverSocket != null) ? serverSocket.getKernelPort() : -1;
        }

        if (port > 0) {
            startSockets( port );
        } else {
            throw new KernelCommunicationError( "Unable to open mserver" );
        }

    }

    protected void startSockets( int port ) {

        // Start the client socket w/ the given port number
        ClientReady clientReady = new ClientReady();
        clientSocket = new MapleClientSocket( port, clientReady );

        clientSocket.setKernelProxy( this.kernelProxy );
        clientSocket.setKernelConnection( this );

        Thread clientthread = new Thread( clientSocket,
                "WMI:MapleClientSocket:Kernel Connection " );
        try {
            clientthread.setDaemon( true );
        } catch (SecurityException se) {
        }
        clientthread.start();

        synchronized (clientReady) {
            try {
                while (!(clientReady.ready || clientReady.failed)) {
                    clientReady.wait();
                }
            } catch (InterruptedException e) {
            }
            if (clientReady.failed) {
                throw new KernelCommunicationError( clientSocket.errorState() );
            }
        }

    }

    public int getPort() {
        int port = -1;
        if (clientSocket != null)
            port = clientSocket.getPort();
        return port;
    }

    public void stopSockets() {
        clientSocket.shutdown();

        if (serverSocket != null) {
            serverSocket.Shutdown( true );
        }
    }

    public synchronized boolean interrupt() throws KernelCommunicationError {
    	return interrupt( true );
    }
    
    public synchronized boolean interrupt( boolean reportError ) throws KernelCommunicationError {
        clearQueue();
        return clientSocket.interrupt( reportError );
    }

    public synchronized void toDebugMode() throws KernelCommunicationError {
        clientSocket.toDebugMode();
    }

    public synchronized void clearQueue() {
        if (commandQueue != null) {
            commandQueue.clear();
        }
    }

    public InputStream getClientInputStream() {
        return clientSocket.getSocketInputStream();
    }

    public OutputStream getClientOutputStream() {
        return clientSocket.getSocketOutputStream();
    }

    public String toString() {
        String listenerStr = "no listener";
        if (listeners.size() > 0) {
            listenerStr = String.valueOf(
                                 ((KernelConnectionListener)listeners.get( 0 )).getKernelID() + 1 );
        }
        return "KernelConnection: Server " + listenerStr;
    }

    public void setClientSocket( MapleClientSocket clientSocket ) {
        this.clientSocket = clientSocket;
    }

}
