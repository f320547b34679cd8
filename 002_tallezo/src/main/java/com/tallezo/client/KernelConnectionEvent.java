package com.tallezo.client;

import java.util.EventObject;

/**
 * Tells a KernelConnectionListener that it was connected to (state 1) or
 * disconnected from (state 0) a kernel connection. The type tells whether the
 * kernel was started for the listener (1) or already ran (2).
 */
public class KernelConnectionEvent extends EventObject {

    private int kernelState;

    private int type;

    private KernelConnectionListener target;

    /**
     * @param kernelState 1 when connected, 0 when disconnected.
     * @param type 1 for a kernel started for the listener, 2 for one that already ran.
     * @param source the kernel connection.
     * @param target the listener told of the change.
     */
    public KernelConnectionEvent(int kernelState, int type, KernelConnection source,
                                 KernelConnectionListener target) {
        super(source);
        this.kernelState = kernelState;
        this.type = type;
        this.target = target;
    }

    /**
     * @return 1 when the listener was connected, 0 when it was disconnected.
     */
    public int getKernelState() {
        return this.kernelState;
    }
}
