package com.tallezo.client;

/**
 * Is told of the changes of a kernel connection's KernelInterfaceProperties.
 */
public interface KernelInterfacePropertiesChangeListener {

    /**
     * Called when the listener is added to the properties.
     */
    public void processConnected(KernelInterfacePropertiesChangeEvent e);

    /**
     * Called when a property changes.
     */
    public void processPropertiesUpdated(KernelInterfacePropertiesChangeEvent e);

    /**
     * Called when the listener is removed from the properties.
     */
    public void processDisconnected(KernelInterfacePropertiesChangeEvent e);
}
