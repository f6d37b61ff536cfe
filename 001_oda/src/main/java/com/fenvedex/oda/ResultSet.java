/*
 * Walks a list of query results one row at a time for the report engine, with column values found
 * by 1-based position or by alias. next moves a row counter bounded by m_maxResults, and every
 * typed getter goes through getObject, which reads the current row, takes the column from a Tuple
 * or Object[] row and records for wasNull whether the value was null. Values of classes outside
 * the java packages come back as text made of the class name and the JDO object id.
 */
package com.fenvedex.oda;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.persistence.Tuple;

import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

final class ResultSet implements IResultSet {

    private final List<?> m_resultList;
    private final IResultSetMetaData m_resultSetMetaData;
    /**
     * 1-based index of the current row; 0 before the first next and after close.
     */
    private int m_currentRowIx;
    /**
     * Starts at the full list size; setMaxRows can lower it but never raise it past the list.
     */
    private int m_maxResults;
    /**
     * Reflects the most recent getObject call, including those made inside the typed getters.
     */
    private boolean m_wasNull;

    ResultSet(final List<?> resultList, final IResultSetMetaData resultSetMetaData) {
        m_resultList = resultList;
        m_maxResults = m_resultList.size();
        m_resultSetMetaData = resultSetMetaData;
    }

    public IResultSetMetaData getMetaData() throws OdaException {
        return m_resultSetMetaData;
    }

    /**
     * Uses the same trimmed, case-insensitive matching as Query.findInParameter, against column
     * aliases; an unknown name throws OdaException.
     */
    public int findColumn(String columnName) throws OdaException {
        columnName = columnName.trim();
        final IResultSetMetaData metaData = getMetaData();
        final int columnCount = metaData.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            // A column without an alias has no name, and never matches.
            final String name = metaData.getColumnName(i);
            if (name != null && columnName.equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        throw new OdaException("Unknown column " + columnName); //$NON-NLS-1$
    }

    public void setMaxRows(final int maxResults) throws OdaException {
        // Example: with 10 rows, setMaxRows(5) gives 5 and setMaxRows(50) gives 10; zero or a
        // negative value makes the first next return false.
        m_maxResults = Math.min(maxResults, m_resultList.size());
    }

    public int getMaxRows() {
        return m_maxResults;
    }

    public boolean next() throws OdaException {
        // The counter rises on every call, even past the end: with 2 rows, the third call makes it
        // 3 and returns false.
        m_currentRowIx++;
        if (m_currentRowIx <= m_maxResults) {
            return true;
        } else {
            return false;
        }
    }

    public int getRow() throws OdaException {
        return m_currentRowIx;
    }

    public void close() throws OdaException {
        // Only the position is reset; the list is kept, so a later next starts again from row 1.
        m_currentRowIx = 0;
    }

    public boolean wasNull() throws OdaException {
        return m_wasNull;
    }

    public boolean getBoolean(final String columnName) throws OdaException {
        return getBoolean(findColumn(columnName));
    }

    public int getInt(final String columnName) throws OdaException {
        return getInt(findColumn(columnName));
    }

    public double getDouble(final String columnName) throws OdaException {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(final String columnName) throws OdaException {
        return getBigDecimal(findColumn(columnName));
    }

    public String getString(final String columnName) throws OdaException {
        return getString(findColumn(columnName));
    }

    public Date getDate(final String columnName) throws OdaException {
        return getDate(findColumn(columnName));
    }

    public Time getTime(final String columnName) throws OdaException {
        return getTime(findColumn(columnName));
    }

    public Timestamp getTimestamp(final String columnName) throws OdaException {
        return getTimestamp(findColumn(columnName));
    }

    public IBlob getBlob(final String columnName) throws OdaException {
        return getBlob(findColumn(columnName));
    }

    public IClob getClob(final String columnName) throws OdaException {
        return getClob(findColumn(columnName));
    }

    public Object getObject(final String columnName) throws OdaException {
        return getObject(findColumn(columnName));
    }

    public boolean getBoolean(final int columnPos) throws OdaException {
        try {
            final Boolean value = (Boolean)getObject(columnPos);
            // A null column reads as false, and wasNull tells it apart from a stored false; a
            // value that is not a Boolean fails the cast and becomes an OdaException.
            if (value == null || !value.booleanValue()) {
                return false;
            } else {
                return true;
            }
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public int getInt(final int columnPos) throws OdaException {
        try {
            final Number value = (Number)getObject(columnPos);
            // Null reads as 0; intValue truncates, so a Double of 3.9 reads as 3.
            if (value == null) {
                return 0;
            } else {
                return value.intValue();
            }
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public double getDouble(final int columnPos) throws OdaException {
        try {
            final Number value = (Number)getObject(columnPos);
            if (value == null) {
                return 0;
            } else {
                return value.doubleValue();
            }
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public BigDecimal getBigDecimal(final int columnPos) throws OdaException {
        try {
            return (BigDecimal)getObject(columnPos);
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public String getString(final int columnPos) throws OdaException {
        try {
            // String.valueOf turns a null column into the text null and any other value into its
            // toString, so this never returns null.
            return String.valueOf(getObject(columnPos));
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public Date getDate(final int columnPos) throws OdaException {
        try {
            // Only a java.sql.Date passes the cast; a java.util.Date value fails and becomes an
            // OdaException.
            return (Date)getObject(columnPos);
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public Time getTime(final int columnPos) throws OdaException {
        try {
            return (Time)getObject(columnPos);
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public Timestamp getTimestamp(final int columnPos) throws OdaException {
        try {
            return (Timestamp)getObject(columnPos);
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public IBlob getBlob(final int columnPos) throws OdaException {
        throw new UnsupportedOperationException();
    }

    public IClob getClob(final int columnPos) throws OdaException {
        throw new UnsupportedOperationException();
    }

    public Object getObject(final int columnPos) throws OdaException {
        // Only the upper bound is checked: before the first next the index is 0, list.get(-1)
        // fails, and the catch below reports it as an OdaException.
        if (m_currentRowIx > m_maxResults) {
            throw new OdaException("No result (" + m_currentRowIx + " > " + m_maxResults + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        try {
            Object result = m_resultList.get(m_currentRowIx - 1);
            // Rows with several selected items are Object[] or Tuple, indexed from 0; any other
            // row object is a single value, returned whatever columnPos is.
            if (result instanceof Object[]) {
                result = ((Object[])result)[columnPos - 1];
            } else if (result instanceof Tuple) {
                result = ((Tuple)result).get(columnPos - 1);
            }
            if (result != null) {
                final String typeName = result.getClass().getName();
                // An object of a class outside the java packages, such as an entity, becomes its
                // class name, '#' and its JDO object id, e.g. app.Person#42.
                if (!typeName.startsWith("java.")) { //$NON-NLS-1$
                    final StringBuilder sb = new StringBuilder(64);
                    sb.append(typeName).append('#'); //$NON-NLS-1$
                    sb.append(JDOHelper.getObjectId(result));
                    result = sb.toString();
                }
                m_wasNull = false;
            } else {
                m_wasNull = true;
            }
            return result;
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

}
