package com.tallezo.client.dag;

import com.tallezo.client.KernelInterfaceProperties;

/**
 * The kernel interface settings that the dag factories read when they lay out or build dags.
 */
public interface DagRenderContext {

    /**
     * @return the value of the property, or null when it is not set
     */
    public Object getInterfaceProperty(String name);

    /**
     * @return the property as an int, or defaultValue when it is not set
     */
    public int getInterfaceProperty(String name, int defaultValue);

    /**
     * @return the property as a boolean, or defaultValue when it is not set
     */
    public boolean getInterfaceProperty(String name, boolean defaultValue);

    /**
     * @return the interface properties behind this context, or null
     */
    public KernelInterfaceProperties getInterfaceProperties();
}
