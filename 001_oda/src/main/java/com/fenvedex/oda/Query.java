/*
 * Runs a JPA query string that yields Tuple rows and hands the rows to ResultSet. prepare creates
 * the TypedQuery from the connection's EntityManager; the setters only record values in m_argMap,
 * hints in m_hintMap and a row limit, and executeQuery applies all of them to the query before
 * fetching the list. Parameter and column metadata come from the prepared query, and a
 * PersistenceException from either step records the error position found in its cause for
 * getErrorPos and getErrorEndPos. close clears the text and query but keeps stored arguments and
 * hints.
 */
package com.fenvedex.oda;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.PersistenceException;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.persistence.TypedQuery;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

public final class Query implements IQuery  {

    private final Connection m_connection;
    /**
     * Null before prepare and after close; the metadata calls then report zero parameters or
     * columns.
     */
    private TypedQuery<Tuple> m_query;
    private String m_queryString;
    /**
     * Keys are either a String name or an Integer position, because both setObject overloads share
     * this map; executeQuery tells them apart by type. Values outlive close and are removed only
     * by clearInParameters.
     */
    private final Map<Object, Object> m_argMap = new HashMap<Object, Object>();
    /**
     * Names and values from setProperty, passed unchanged to the query as hints.
     */
    private final Map<String, String> m_hintMap = new HashMap<String, String>();
    /**
     * Zero, the default, means no limit is set on the query.
     */
    private int m_maxResults;
    /**
     * Filled from the cause of the last PersistenceException and reset to null when metadata or
     * execution starts; stays null when the cause offers no position.
     */
    private Integer m_errorPos;
    private Integer m_errorEndPos;

    public Query(final Connection connection) {
        m_connection = connection;
    }

    public void setAppContext(final Object context) throws OdaException {
        // Nothing to do.
    }

    public IParameterMetaData getParameterMetaData() throws OdaException {
        try {
            final Parameter<?>[] parameters;
            // Before prepare there is no query, so an empty array lets callers such as
            // findInParameter run without a special case.
            if (m_query == null) {
                parameters = new Parameter<?>[0];
            } else {
                parameters = m_query.getParameters().toArray(new Parameter<?>[0]);
            }
            m_errorPos = null;
            return new ParameterMetaData(parameters);
        } catch (final PersistenceException x) {
            extractErrorPos(x);
            throw x;
        }
    }

    public IResultSetMetaData getMetaData() throws OdaException {
        try {
            final TupleElement<?>[] tupleElements;
            if (m_query == null) {
                tupleElements = new TupleElement<?>[0];
            } else {
                // The column descriptors are read from a provider-specific entry in the query's
                // hints; the array is handed to ResultSetMetaData as is.
                tupleElements = (TupleElement<?>[])m_query.getHints().get("objectdb.tuple-elements"); //$NON-NLS-1$
            }
            m_errorPos = null;
            return new ResultSetMetaData(tupleElements);
        } catch (final PersistenceException x) {
            extractErrorPos(x);
            throw x;
        }
    }

    public void prepare(final String queryString) throws OdaException {
        // The text is stored before createQuery, so getEffectiveQueryText returns it even when
        // parsing throws.
        m_queryString = queryString;
        final EntityManager em = m_connection.getEntityManager();
        m_query = em.createQuery(queryString, Tuple.class);
    }

    public void close() throws OdaException {
        m_queryString = null;
        m_query = null;
    }

    public String getEffectiveQueryText() {
        return m_queryString;
    }

    public void setSpecification(final QuerySpecification querySpec) throws OdaException,
            UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public QuerySpecification getSpecification() {
        return null;
    }

    public void setSortSpec(final SortSpec sortBy) throws OdaException {
        throw new UnsupportedOperationException();
    }

    public SortSpec getSortSpec() throws OdaException {
        return null;
    }

    public void setMaxRows(final int max) throws OdaException {
        m_maxResults = max;
    }

    public int getMaxRows() throws OdaException {
        return m_maxResults;
    }

    public void setProperty(final String name, final String value) throws OdaException {
        m_hintMap.put(name, value);
    }

    /**
     * Matching ignores case and surrounding blanks and returns the 1-based position. Example: for
     * parameters :from and :to, the name " TO " trims to TO and matches :to at position 2. Any
     * failure, an unknown name included, comes back as an OdaException.
     */
    public int findInParameter(String paramName) throws OdaException {
        try {
            paramName = paramName.trim();
            final IParameterMetaData paramMetaData = getParameterMetaData();
            final int parameterCount = paramMetaData.getParameterCount();
            for (int i = 1; i <= parameterCount; i++) {
                // A positional parameter has no name, and never matches.
                final String name = paramMetaData.getParameterName(i);
                if (name != null && paramName.equalsIgnoreCase(name.trim())) {
                    return i;
                }
            }
            throw new OdaException("Unknown parameter " + paramName); //$NON-NLS-1$
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public void clearInParameters() throws OdaException {
        m_argMap.clear();
    }

    public void setBoolean(final String paramName, final boolean value) throws OdaException {
        setObject(paramName, Boolean.valueOf(value));
    }

    public void setInt(final String paramName, final int value) throws OdaException {
        setObject(paramName, Integer.valueOf(value));
    }

    public void setDouble(final String paramName, final double value) throws OdaException {
        setObject(paramName, Double.valueOf(value));
    }

    public void setBigDecimal(final String paramName, final BigDecimal value) throws OdaException {
        setObject(paramName, value);
    }

    public void setString(final String paramName, final String value) throws OdaException {
        setObject(paramName, value);
    }

    public void setDate(final String paramName, final Date value) throws OdaException {
        setObject(paramName, value);
    }

    public void setTime(final String paramName, final Time value) throws OdaException {
        setObject(paramName, value);
    }

    public void setTimestamp(final String paramName, final Timestamp value) throws OdaException {
        setObject(paramName, value);
    }

    public void setNull(final String paramName) throws OdaException {
        setObject(paramName, null);
    }

    public void setObject(final String paramName, final Object value) throws OdaException {
        // The name is stored exactly as given, without the trimming findInParameter applies.
        m_argMap.put(paramName, value);
    }

    public void setBoolean(final int paramId, final boolean value) throws OdaException {
        setObject(paramId, Boolean.valueOf(value));
    }

    public void setInt(final int paramId, final int value) throws OdaException {
        setObject(paramId, Integer.valueOf(value));
    }

    public void setDouble(final int paramId, final double value) throws OdaException {
        setObject(paramId, Double.valueOf(value));
    }

    public void setBigDecimal(final int paramId, final BigDecimal value) throws OdaException {
        setObject(paramId, value);
    }

    public void setString(final int paramId, final String value) throws OdaException {
        setObject(paramId, value);
    }

    public void setDate(final int paramId, final Date value) throws OdaException {
        setObject(paramId, value);
    }

    public void setTime(final int paramId, final Time value) throws OdaException {
        setObject(paramId, value);
    }

    public void setTimestamp(final int paramId, final Timestamp value) throws OdaException {
        setObject(paramId, value);
    }

    public void setNull(final int paramId) throws OdaException {
        setObject(paramId, null);
    }

    public void setObject(final int paramId, final Object value) throws OdaException {
        // The int is boxed to Integer, so position 1 and the name "1" stay separate keys.
        m_argMap.put(paramId, value);
    }

    public IResultSet executeQuery() throws OdaException {
        try {
            // Every stored argument and hint is applied again on each call to the same TypedQuery.
            for (final Map.Entry<Object, Object> e : m_argMap.entrySet()) {
                final Object key = e.getKey();
                final Object value = e.getValue();
                // Integer keys bind by position and all others are cast to String and bind by
                // name; a failed bind is turned into an OdaException by the outer catch.
                if (key instanceof Number) {
                    m_query.setParameter(((Number)key).intValue(), value);
                } else {
                    m_query.setParameter((String)key, value);
                }
            }
            for (final Map.Entry<String, String> e : m_hintMap.entrySet()) {
                m_query.setHint(e.getKey(), e.getValue());
            }
            // A zero limit leaves the query's current maximum untouched.
            if (m_maxResults != 0) {
                m_query.setMaxResults(m_maxResults);
            }
            try {
                m_errorPos = null;
                final List<?> resultList = m_query.getResultList();
                // The column metadata is fetched afresh from the same query so the ResultSet can
                // resolve names to positions.
                return new ResultSet(resultList, getMetaData());
            } catch (final PersistenceException x) {
                extractErrorPos(x);
                // The rethrown exception reaches the outer catch and is wrapped, so callers see an
                // OdaException while the recorded positions stay available.
                throw x;
            }
        } catch (final Throwable x) {
            throw new OdaException(x);
        }
    }

    public void cancel() throws OdaException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * The cause's class is not known here, so a public getProperty(String) is found by reflection
     * and asked for pos and endPos. Any failure, such as a null cause or a value that is not an
     * Integer, is swallowed, and fields not yet reached keep their earlier values.
     */
    private void extractErrorPos(final PersistenceException x) {
        final Throwable cause = x.getCause();
        try {
            final Method getPropertyMethod = cause.getClass().getMethod("getProperty", String.class); //$NON-NLS-1$
            m_errorPos = (Integer)getPropertyMethod.invoke(cause, "pos"); //$NON-NLS-1$
            m_errorEndPos = (Integer)getPropertyMethod.invoke(cause, "endPos"); //$NON-NLS-1$
        } catch (final Throwable x2) {
            // Ignore exception from reflection
        }
    }

    public Integer getErrorPos() {
        return m_errorPos;
    }

    public Integer getErrorEndPos() {
        return m_errorEndPos;
    }

}
