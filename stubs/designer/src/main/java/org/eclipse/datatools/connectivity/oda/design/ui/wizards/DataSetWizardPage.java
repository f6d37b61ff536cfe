/*
 * Stands in for the ODA design UI of BIRT's designer, which is not served: the wizard page that a
 * data set page extends. The designer hands it the design of the data set that it is opened on.
 */
package org.eclipse.datatools.connectivity.oda.design.ui.wizards;

import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public abstract class DataSetWizardPage extends WizardPage {

	private DataSetDesign m_initializationDesign;

	public DataSetWizardPage(String pageName) {
		super(pageName);
	}

	public DataSetWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	void setInitializationDesign(DataSetDesign dataSetDesign) {
		m_initializationDesign = dataSetDesign;
	}

	/**
	 * Returns the design of the data set that the designer opened this page on.
	 */
	protected DataSetDesign getInitializationDesign() {
		return m_initializationDesign;
	}

	@Override
	public void createControl(Composite parent) {
		createPageCustomControl(parent);
	}

	public abstract void createPageCustomControl(Composite parent);

	/**
	 * Puts what the page holds into the given design; returns the design, or null when none is
	 * collected.
	 */
	protected abstract DataSetDesign collectDataSetDesign(DataSetDesign design);

	/**
	 * Tells whether the page may be left.
	 */
	protected boolean canLeave() {
		return true;
	}
}
