package com.fenvedex.oda;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the bundle context on start and clears it on stop; the rest of the plugin reaches it
 * only through getContext().
 */
public final class Activator implements BundleActivator {

    public final static String PLUGIN_ID = "com.fenvedex.oda";

    /*
     * To store the bundle's context.
     */
    private static BundleContext m_context;

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext bundleContext) throws Exception
    {
        // Kept static so package code can reach the context without holding an Activator instance.
        m_context = bundleContext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(final BundleContext bundleContext) throws Exception
    {
        // Cleared on stop, so getContext() returns null once the bundle has stopped.
        m_context = null;
    }

    /**
     * To get the context information of this bundle. It is quite useful when there is a need to
     * retrieve OSGI services.
     * 
     * @return the bundle's context
     */
    static BundleContext getContext() {
        return m_context;
    }

}
