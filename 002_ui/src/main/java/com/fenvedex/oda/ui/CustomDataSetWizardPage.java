package com.fenvedex.oda.ui;

import com.fenvedex.oda.Driver;
import com.fenvedex.oda.Query;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.design.DataSetDesign;
import org.eclipse.datatools.connectivity.oda.design.DataSetParameters;
import org.eclipse.datatools.connectivity.oda.design.DesignFactory;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.ResultSetColumns;
import org.eclipse.datatools.connectivity.oda.design.ResultSetDefinition;
import org.eclipse.datatools.connectivity.oda.design.ui.designsession.DesignSessionUtil;
import org.eclipse.datatools.connectivity.oda.design.ui.wizards.DataSetWizardPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page for designing an ObjectDB query.
 */
public final class CustomDataSetWizardPage extends DataSetWizardPage {

	/**
	 * Shown at creation and again after every validation that passes, replacing any error message.
	 */
	private static final String DEFAULT_MESSAGE = "Insert an ObjectDB query (using either JPQL or JDOQL)";

	private transient Text m_queryTextField;

	private transient IConnection m_connection;

	/**
	 * Start and end of the reported error span from the last failed metadata call; both are reset
	 * to null after a successful one.
	 */
	private Integer m_errorPos;

	private Integer m_errorEndPos;

	/**
	 * constructor
	 * 
	 * @param pageName
	 *            The name
	 */
	public CustomDataSetWizardPage(String pageName) {
		super(pageName);
		setTitle(pageName);
		setMessage(DEFAULT_MESSAGE);
	}

	/**
	 * constructor
	 * 
	 * @param pageName
	 *            The page name
	 * @param pageTitle
	 *            The page title
	 * @param titleImage
	 *            The page logo
	 */
	public CustomDataSetWizardPage(String pageName, String pageTitle,
			ImageDescriptor titleImage) {
		super(pageName, pageTitle, titleImage);
		setMessage(DEFAULT_MESSAGE);
	}

	// ////////////////////////////////////////////////////////////////////////
	// ////* DataSetWizardPage Methods */
	// ////////////////////////////////////////////////////////////////////////
	/*
	 * @see
	 * org.eclipse.datatools.connectivity.oda.design.ui.wizards.DataSetWizardPage
	 * #createPageCustomControl(Composite)
	 */
	@Override
	public void createPageCustomControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL |
			GridData.VERTICAL_ALIGN_FILL);
		composite.setLayoutData(gridData);

		Label fieldLabel = new Label(composite, SWT.NONE);
		fieldLabel.setText("&Query Text:");

		m_queryTextField = new Text(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 100;
		m_queryTextField.setLayoutData(data);
		m_queryTextField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Typing only checks for non-empty text; the query is compiled only from
				// canLeave() and collectDataSetDesign().
				validateQuery(false);
			}
		});

		// The page stays incomplete until validateQuery() finds non-blank text.
		setPageComplete(false); // until query text is set non-empty
		setControl(composite);

		// finally, initialize the query text from the initialization design
		DataSetDesign dataSetDesign = getInitializationDesign();
		if (dataSetDesign != null) {
			String queryText = dataSetDesign.getQueryText();
			if (queryText != null) {
				m_queryTextField.setText(queryText);
				// A stored query is checked here so a reopened design starts as complete.
				validateQuery(false);
			}
		}
	}

	/*
	 * @see
	 * org.eclipse.datatools.connectivity.oda.design.ui.wizards.DataSetWizardPage
	 * #collectDataSetDesign(DataSetDesign)
	 */
	@Override
	protected DataSetDesign collectDataSetDesign(DataSetDesign dataSetDesign) {
		// page not created yet - nothing to collect
		if (getControl() == null) {
			// The design is returned unchanged because no text field exists to read.
			return dataSetDesign;
		}
		try {
			// A failed compile throws, and null then tells the caller no design was collected.
			validateQuery(true);
		} catch (Throwable x) {
			return null;
		}

		// Collect input query information entered by a user into the specified
		// dataSetDesign.
		savePage(dataSetDesign);
		return dataSetDesign;
	}

	// ////////////////////////////////////////////////////////////////////////
	// ////* Private Properties and Methods */
	// ////////////////////////////////////////////////////////////////////////
	private String getQueryText() {
		return m_queryTextField.getText();
	}

	/*
	 * Overrides method defined in DataSetWizardPage to ask if the page can be
	 * dismissed. Calls validateQuery() with shouldCompile set to true. <br/>
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.datatools.connectivity.oda.design.ui.wizards.
	 * DataSetWizardPage#canLeave()
	 */
	@Override
	protected boolean canLeave() {
		// A failed check, thrown from validateQuery() as a RuntimeException, keeps the page.
		try {
			validateQuery(true);
		} catch (RuntimeException x) {
			return false;
		}
		return true;
	}

	/*
	 * Validates the query and also sets page as complete if query text is not
	 * empty
	 * 
	 * @param shouldCompile flag indicating whether to compile the query
	 */
	private void validateQuery(boolean shouldCompile) {
		// The text field exists only after createPageCustomControl(), so earlier calls do nothing.
		if (m_queryTextField == null) {
			return;
		}
		String queryText = getQueryText();
		// Text of only whitespace counts as empty.
		if (queryText == null || queryText.trim().length() == 0) {
			setMessage("Requires input value.", IMessageProvider.ERROR);
			setPageComplete(false);
			return;
		}

		if (shouldCompile) {
			try {
				openConnection();
				// The cast is needed for getErrorPos() and getErrorEndPos(), so this connection
				// must return the driver's own Query type.
				Query query = (Query) m_connection.newQuery(null);
				query.prepare(queryText);
				try {
					query.getMetaData();
					// Both positions are cleared so an old span is not selected after a later
					// failure.
					m_errorEndPos = m_errorPos = null;
				} catch (RuntimeException x) {
					// The span is captured before rethrowing so the outer handler can highlight
					// it.
					m_errorPos = query.getErrorPos();
					m_errorEndPos = query.getErrorEndPos();
					throw x;
				}
			} catch (RuntimeException x) {
				setPageComplete(false);
				setMessage(x.getMessage(), IMessageProvider.ERROR);
				// The failing span is selected and focused only when both ends are known.
				if (m_errorPos != null && m_errorEndPos != null) {
					m_queryTextField.setSelection(m_errorPos, m_errorEndPos);
					m_queryTextField.forceFocus();
				}
				// The exception is wrapped and rethrown so canLeave() and collectDataSetDesign()
				// abort; the finally block still closes the connection.
				throw new RuntimeException(x);
			} catch (OdaException x) {
				setPageComplete(false);
				setMessage(x.getMessage(), IMessageProvider.ERROR);
				throw new RuntimeException(x);
			} finally {
				closeConnection();
			}
		}
		setMessage(DEFAULT_MESSAGE);
		setPageComplete(true);
	}

	/*
	 * Saves the design using instances of the ODA API interfaces and classes.
	 */
	private void savePage(DataSetDesign dataSetDesign) {
		// Compute and collect query-related information
		String queryText = getQueryText();
		// The query text is kept in the design even if the connection below fails.
		dataSetDesign.setQueryText(queryText);

		// Open a connection to an ObjectDB data source
		try {
			openConnection();
			saveDesign(dataSetDesign, queryText);
		} catch (OdaException ex) {
			// resets result set and parameter design definitions
			dataSetDesign.setResultSets(null);
			dataSetDesign.setParameters(null);
			ex.printStackTrace(); // exception tracing while debugging
			return;
		} finally {
			closeConnection();
		}
	}

	/*
	 * Saves the result set and parameter metadata of the prepared query.
	 */
	private void saveDesign(DataSetDesign dataSetDesign, String queryText) throws OdaException {
		// This relies on openConnection() having set m_connection.
		IQuery query = m_connection.newQuery(null);
		query.prepare(queryText);

		// Result set and parameter metadata are saved separately, so a failure in one still lets
		// the other be saved.
		try {
			// Populate and set a result set instance from IResultSetMetaData to
			// dataSetDesign
			saveResultSetDesign(query.getMetaData(), dataSetDesign);
		} catch (OdaException ex) {
			// reset result set design definitions
			dataSetDesign.setResultSets(null);
			ex.printStackTrace(); // exception tracing while debugging
		}

		try {
			// Populate and set a parameter instance from IParameterMetaData to  dataSetDesign
			saveParameterDesign(query.getParameterMetaData(), dataSetDesign);
		} catch (OdaException ex) {
			// reset parameter design definitions
			dataSetDesign.setParameters(null);
			ex.printStackTrace(); // exception tracing while debugging
		}
	}

	/*
	 * Saves the result set metadata as the primary result set of the design.
	 */
	private void saveResultSetDesign(IResultSetMetaData md, DataSetDesign dataSetDesign)
			throws OdaException {
		ResultSetDefinition resultSetDefn = DesignFactory.eINSTANCE.createResultSetDefinition();

		ResultSetColumns columns = DesignSessionUtil.toResultSetColumnsDesign(md);
		resultSetDefn.setResultSetColumns(columns);

		// update the query's primary result set definition,
		// in effect replacing the one from the query's original design
		dataSetDesign.setPrimaryResultSet(resultSetDefn);
		dataSetDesign.getResultSets().setDerivedMetaData(true);
	}

	/**
	 * Method saves the parameter metadata by populating {@link DataSetParameters} model class.
	 */
	private void saveParameterDesign(IParameterMetaData paramMd, DataSetDesign dataSetDesign)
			throws OdaException {
		// Populate IParameterMetaData to DataSetParameters
		DataSetParameters paramDesign = DesignSessionUtil.toDataSetParametersDesign(paramMd,
				DesignSessionUtil.toParameterModeDesign(IParameterMetaData.parameterModeIn));

		// update the dataSetDesign's parameter definition,
		// in effect replacing the one from the dataSetDesign's original design
		dataSetDesign.setParameters(paramDesign);

		// update design instance's derivedMetaData setting as needed
		if (paramDesign != null) {
			// This is flagged only when the driver reports parameters.
			paramDesign.setDerivedMetaData(true);

			// For Input parameter, provide a default test value in the design instance,
			// for ease of using Data Explorer for data set preview.
			if (paramDesign.getParameterDefinitions().size() > 0) {
				// retrieve the first ParameterDefinition in the DataSetParameters model
				ParameterDefinition paramDef = paramDesign.getParameterDefinitions().get(0);
				if (paramDef != null) {
					// Only the first parameter gets the default test value, the string "null".
					paramDef.setDefaultScalarValue("null"); //$NON-NLS-1$
				}
			}
		}
	}

	/*
	 * Opens the connection to ObjectDB data source.
	 */
	private void openConnection() throws OdaException {
		// Each call makes a new driver and connection; closeConnection() discards them.
		IDriver driver = new Driver();
		m_connection = driver.getConnection(null);

		// Get effective properties, including both public and private properties
		Properties connectionProperties = DesignSessionUtil
				.getEffectiveDataSourceProperties(getInitializationDesign().getDataSourceDesign());
		m_connection.open(connectionProperties);
	}

	// closes the connection if any
	private void closeConnection() {
		try {
			// The isOpen() check skips closing a connection whose open() failed.
			if (m_connection != null && m_connection.isOpen()) {
				m_connection.close();
			}
		} catch (OdaException ex) {
			ex.printStackTrace(); // exception tracing while debugging
		} finally {
			// The field is reset even when close() throws, so no stale connection is reused.
			m_connection = null;
		}
	}
}
