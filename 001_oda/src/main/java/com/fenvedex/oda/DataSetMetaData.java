/*
 * Reports fixed capabilities of the data source to the report designer: a product name, version
 * 1.0, SQL99-style state codes, no sorting, and input parameters that may be named, but no output
 * parameters and no named or multiple result sets. Each method returns a constant except
 * getConnection, which returns the connection given by Connection.getMetaData. Listing data source
 * objects throws UnsupportedOperationException.
 */
package com.fenvedex.oda;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Implementation class of the IDataSetMetaData interface to support static query text.
 */
final class DataSetMetaData implements IDataSetMetaData {

    private IConnection m_connection;

    DataSetMetaData(final IConnection connection) {
        m_connection = connection;
    }

    public IConnection getConnection() throws OdaException {
        return m_connection;
    }

    public String getDataSourceProductName() throws OdaException {
        return "ObjectDB Data Source";
    }

    public int getDataSourceMajorVersion() throws OdaException {
        return 1;
    }

    public int getDataSourceMinorVersion() throws OdaException {
        return 0;
    }

    public String getDataSourceProductVersion() throws OdaException {
        // Built from the two methods above, so it yields the text 1.0 and stays in step if either
        // changes.
        return Integer.toString(getDataSourceMajorVersion()) + "." + Integer.toString(getDataSourceMinorVersion()); //$NON-NLS-1$
    }

    public IResultSet getDataSourceObjects(String catalog,
            String schema,
            String object,
            String version) throws OdaException {
        throw new UnsupportedOperationException();
    }

    public int getSQLStateType() throws OdaException {
        return sqlStateSQL99;
    }

    public int getSortMode() {
        return sortModeNone;
    }

    public boolean supportsNamedParameters() throws OdaException {
        // Named parameters are accepted because Query stores argument values under a name as well
        // as under a position.
        return true;
    }

    public boolean supportsInParameters() throws OdaException {
        return true;
    }

    public boolean supportsOutParameters() throws OdaException {
        return false;
    }

    public boolean supportsNamedResultSets() throws OdaException {
        return false;
    }

    public boolean supportsMultipleResultSets() throws OdaException {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws OdaException {
        // Not supported
        return false;
    }

}
