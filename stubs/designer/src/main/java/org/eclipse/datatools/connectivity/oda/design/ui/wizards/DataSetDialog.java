/*
 * Stands in for the data set dialog of BIRT's designer, which is not served. It makes the design
 * that the designer hands a data set page, finds the page that a plug-in's plugin.xml registers for
 * the data set, shows it in a JFace WizardDialog and, on Finish, asks the page whether it can be
 * left and collects the design, as the designer does.
 *
 * Start: DataSetDialog <persistence unit> [query text]; prints the collected design.
 */
package org.eclipse.datatools.connectivity.oda.design.ui.wizards;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.datatools.connectivity.oda.design.ColumnDefinition;
import org.eclipse.datatools.connectivity.oda.design.DataElementAttributes;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.DataSourceDesign;
import org.eclipse.datatools.connectivity.oda.design.DesignFactory;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class DataSetDialog extends Wizard {

	static final String DATA_SOURCE_ID = "com.fenvedex.oda";
	static final String DATA_SET_ID = "com.fenvedex.oda.dataSet";

	private final DataSetWizardPage m_page;

	private DataSetDesign m_collectedDesign;

	public DataSetDialog(DataSetWizardPage page, DataSetDesign design) {
		m_page = page;
		page.setInitializationDesign(design);
		addPage(page);
		setWindowTitle("Data Set");
	}

	/**
	 * The design that the designer hands the page: a data set on a data source whose url names the
	 * persistence unit.
	 */
	public static DataSetDesign newDesign(String url, String queryText) {
		DataSourceDesign dataSource = DesignFactory.eINSTANCE.createDataSourceDesign();
		dataSource.setName("Data Source");
		dataSource.setOdaExtensionId(DATA_SOURCE_ID);
		dataSource.setPublicProperties(DesignFactory.eINSTANCE.createProperties());
		dataSource.getPublicProperties().setProperty("url", url);
		DataSetDesign dataSet = DesignFactory.eINSTANCE.createDataSetDesign();
		dataSet.setName("Data Set");
		dataSet.setOdaExtensionDataSetId(DATA_SET_ID);
		dataSet.setDataSourceDesign(dataSource);
		dataSet.setQueryText(queryText);
		return dataSet;
	}

	/**
	 * Makes the page that a plugin.xml on the class path registers for the data set.
	 */
	public static DataSetWizardPage newPage() throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		String dataSetPage = "/plugin/extension[@point='org.eclipse.datatools.connectivity.oda.design.ui.dataSource']"
				+ "/dataSetUI[@id='" + DATA_SET_ID + "']/dataSetPage";
		for (Enumeration<URL> e = DataSetDialog.class.getClassLoader().getResources("plugin.xml"); e.hasMoreElements();) {
			try (InputStream in = e.nextElement().openStream()) {
				Element page = (Element) xpath.evaluate(dataSetPage, new InputSource(in), XPathConstants.NODE);
				if (page != null) {
					return (DataSetWizardPage) Class.forName(page.getAttribute("wizardPageClass"))
							.getConstructor(String.class).newInstance(page.getAttribute("displayName"));
				}
			}
		}
		throw new IllegalStateException("No plug-in registers a page for " + DATA_SET_ID);
	}

	@Override
	public boolean performFinish() {
		if (!m_page.canLeave()) {
			// the page shows why, and stays open
			return false;
		}
		m_collectedDesign = m_page.collectDataSetDesign(m_page.getInitializationDesign());
		return m_collectedDesign != null;
	}

	/**
	 * Returns the design collected on Finish, or null.
	 */
	public DataSetDesign getCollectedDesign() {
		return m_collectedDesign;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: DataSetDialog <persistence unit> [query text]");
			System.exit(2);
		}
		Display display = new Display();
		String queryText = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
		DataSetDialog dialog = new DataSetDialog(newPage(), newDesign(args[0], queryText));
		new WizardDialog(null, dialog).open();
		print(dialog.getCollectedDesign());
		display.dispose();
	}

	static void print(DataSetDesign design) {
		if (design == null) {
			System.out.println("No data set design was collected.");
			return;
		}
		System.out.println("Query: " + design.getQueryText());
		if (design.getPrimaryResultSet() != null) {
			for (ColumnDefinition column : design.getPrimaryResultSet().getResultSetColumns().getResultColumnDefinitions()) {
				DataElementAttributes a = column.getAttributes();
				System.out.println("Column " + a.getPosition() + ": " + a.getName() + ", native type " + a.getNativeDataTypeCode());
			}
		}
		if (design.getParameters() != null) {
			for (ParameterDefinition parameter : design.getParameters().getParameterDefinitions()) {
				DataElementAttributes a = parameter.getAttributes();
				System.out.println("Parameter " + a.getPosition() + ": " + a.getName() + ", native type "
						+ a.getNativeDataTypeCode() + ", default value " + parameter.getDefaultScalarValue());
			}
		}
	}
}
