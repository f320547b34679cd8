package com.tallezo.client;

/**
 * A client of a kernel connection: it names the kernel it uses, is handed the
 * connection, and is told when the connection is made and when it ends.
 */
public interface KernelConnectionListener {

    /**
     * @return the ID of the kernel this listener uses; below 0 asks for a new kernel.
     */
    public int getKernelID();

    /**
     * @param connection the connection to the listener's kernel.
     */
    public void setConnection(KernelConnection connection);

    /**
     * @return the connection to the listener's kernel, or null before there is one.
     */
    public KernelConnection getConnection();

    /**
     * Called once the listener is connected to its kernel.
     */
    public void processConnection(KernelConnectionEvent event);

    /**
     * Called when the listener is taken off its kernel.
     */
    public void processDisconnection(KernelConnectionEvent event);
}
