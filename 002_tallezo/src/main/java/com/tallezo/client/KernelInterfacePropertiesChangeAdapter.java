package com.tallezo.client;

/**
 * A KernelInterfacePropertiesChangeListener that ignores every change; extend
 * it to act on some of them.
 */
public class KernelInterfacePropertiesChangeAdapter implements KernelInterfacePropertiesChangeListener {

    public void processConnected(KernelInterfacePropertiesChangeEvent e) {
    }

    public void processPropertiesUpdated(KernelInterfacePropertiesChangeEvent e) {
    }

    public void processDisconnected(KernelInterfacePropertiesChangeEvent e) {
    }
}
