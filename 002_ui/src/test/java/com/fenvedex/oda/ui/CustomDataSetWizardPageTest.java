/*
 * Shows the plug-in's data set page inside the DataSetDialog wizard, in a non-blocking JFace
 * WizardDialog, over the "sample" persistence unit. open() builds the initial design, takes the
 * wizard's starting page and opens the dialog, and close() shuts the dialog after each test. The
 * tests then read the page's message and completion state, edit the query Text, and call
 * performFinish to check the collected design. The activator test runs without any dialog.
 */
package com.fenvedex.oda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Types;

import org.eclipse.datatools.connectivity.oda.design.ColumnDefinition;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.ElementNullability;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.ui.wizards.DataSetDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The data set page as the stand-in of the designer's dialog shows it, on the sample persistence unit.
 */
public class CustomDataSetWizardPageTest {

	/**
	 * The query has one named parameter, so the collected design should hold exactly one parameter
	 * definition.
	 */
	private static final String QUERY = "select e.name as name, e.age as age from Employee e where e.age >= :minAge";

	private WizardDialog m_dialog;

	private DataSetDialog m_wizard;

	private CustomDataSetWizardPage m_page;

	private void open(String queryText) throws Exception {
		// getDefault creates the display on this thread if there is none yet, which must happen
		// before any widget is made.
		Display.getDefault();
		m_wizard = new DataSetDialog(DataSetDialog.newPage(), DataSetDialog.newDesign("sample", queryText));
		m_page = (CustomDataSetWizardPage) m_wizard.getStartingPage();
		m_dialog = new WizardDialog(null, m_wizard);
		// Without this, open() would block until the dialog closed and the test could not go on.
		m_dialog.setBlockOnOpen(false);
		m_dialog.open();
	}

	private Text queryText() {
		// This relies on the page's control being a Composite whose second child is the query
		// Text. Changing the page layout breaks the helper.
		return (Text) ((Composite) m_page.getControl()).getChildren()[1];
	}

	@After
	public void close() {
		// m_dialog stays null if open() failed before the dialog was made.
		if (m_dialog != null) {
			m_dialog.close();
		}
	}

	@Test
	public void emptyQueryRequiresInput() throws Exception {
		open("");
		// An empty query leaves the page showing an error and blocks Finish.
		assertEquals("Requires input value.", m_page.getMessage());
		assertEquals(IMessageProvider.ERROR, m_page.getMessageType());
		assertFalse(m_page.isPageComplete());
		assertFalse(m_wizard.canFinish());
	}

	@Test
	public void validQueryIsSaved() throws Exception {
		open(QUERY);
		assertEquals(QUERY, queryText().getText());
		assertTrue(m_wizard.canFinish());
		assertTrue(m_wizard.performFinish());

		DataSetDesign design = m_wizard.getCollectedDesign();
		assertEquals(QUERY, design.getQueryText());
		// Index 1 is the second select item, age.
		ColumnDefinition age = design.getPrimaryResultSet().getResultSetColumns().getResultColumnDefinitions().get(1);
		assertEquals("age", age.getAttributes().getName());
		assertEquals(Types.INTEGER, age.getAttributes().getNativeDataTypeCode());
		assertEquals(ElementNullability.NULLABLE_LITERAL, age.getAttributes().getNullability());
		assertEquals(1, design.getParameters().getParameterDefinitions().size());
		ParameterDefinition minAge = design.getParameters().getParameterDefinitions().get(0);
		assertEquals("minAge", minAge.getAttributes().getName());
		assertEquals(Types.INTEGER, minAge.getAttributes().getNativeDataTypeCode());
		// The default value is the four-letter string "null", not a Java null.
		assertEquals("null", minAge.getDefaultScalarValue());
	}

	@Test
	public void queryErrorIsShown() throws Exception {
		open(QUERY);
		String wrong = "select e.nme from Employee e";
		queryText().setText(wrong);
		// Finish is refused because the page cannot be left with this query, so no design is
		// collected.
		assertFalse(m_wizard.performFinish());

		assertFalse(m_page.isPageComplete());
		assertEquals(IMessageProvider.ERROR, m_page.getMessageType());
		Point selection = queryText().getSelection();
		// The page selects the failing span: "select e." is 9 characters long, so the selection
		// covers 9 to 12, which is "nme".
		assertEquals("nme", wrong.substring(selection.x, selection.y));
		assertNull(m_wizard.getCollectedDesign());
		// Asking the page directly for a design with the bad query also gives null.
		assertNull(m_page.collectDataSetDesign(DataSetDialog.newDesign("sample", wrong)));
	}

	@Test
	public void activatorKeepsContextAndInstance() throws Exception {
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		Activator activator = new Activator();
		activator.start(context);
		assertSame(context, Activator.getContext());
		// getDefault returns the started instance, and stop clears it together with the context.
		assertSame(activator, Activator.getDefault());
		activator.stop(context);
		assertNull(Activator.getContext());
		assertNull(Activator.getDefault());
	}
}
