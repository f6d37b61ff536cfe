package com.fenvedex.oda.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public final class Activator extends AbstractUIPlugin {

	// The plug-in ID.
	public static final String PLUGIN_ID = "com.fenvedex.oda.ui";

	// The bundle context and the shared instance.
	private static BundleContext m_context;
	private static Activator m_plugin;

	/**
	 * Starts the plug-in.
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// The context is stored before super.start so that getContext() already returns it to code
		// run while the superclass starts.
		m_context = bundleContext;
		super.start(m_context);
		m_plugin = this;
	}

	/**
	 * Stops the plug-in.
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// The shared instance is cleared first and the context last, the reverse of start().
		m_plugin = null;
		super.stop(m_context);
		m_context = null;
	}

	static BundleContext getContext() {
		return m_context;
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return m_plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path.
	 * 
	 * @param path
	 *            The path.
	 * @return An image descriptor for the image file at the given plug-in
	 *         relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is resolved inside this plug-in's bundle, as named by PLUGIN_ID.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
