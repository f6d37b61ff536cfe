/*
 * Describes the columns of a query result from the tuple elements that Query reads from the
 * prepared query. Positions are 1-based, so column 1 is array slot 0. The alias serves as both
 * name and label, types map to JDBC codes through Driver.getTypeCode, and display length,
 * precision and scale are reported as unknown (-1).
 */
package com.fenvedex.oda;

import javax.persistence.TupleElement;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

final class ResultSetMetaData implements IResultSetMetaData {

    private final TupleElement<?>[] m_tupleElements;

    ResultSetMetaData(final TupleElement<?>[] tupleElements) {
        m_tupleElements = tupleElements;
    }

    public int getColumnCount() throws OdaException {
        return m_tupleElements.length;
    }

    public String getColumnName(final int ix) throws OdaException {
        // An element without an alias gives null here, so ResultSet.findColumn cannot find it by
        // name.
        return getTupleElement(ix).getAlias();
    }

    public String getColumnLabel(final int ix) throws OdaException {
        return getTupleElement(ix).getAlias();
    }

    public int getColumnType(final int ix) throws OdaException {
        // Example: a Long element maps to Types.BIGINT, a java.util.Date to TIMESTAMP, and an
        // entity class to JAVA_OBJECT.
        return Driver.getTypeCode(getTupleElement(ix).getJavaType());
    }

    public String getColumnTypeName(final int ix) throws OdaException {
        return getTupleElement(ix).getJavaType().getName();
    }

    public int getColumnDisplayLength(final int ix) throws OdaException {
        return -1;
    }

    public int getPrecision(final int ix) throws OdaException {
        return -1;
    }

    public int getScale(final int ix) throws OdaException {
        return -1;
    }

    public int isNullable(final int ix) throws OdaException {
        // A primitive column holds no null (columnNoNulls); any other may (columnNullable).
        if (getTupleElement(ix).getJavaType().isPrimitive()) {
            return columnNoNulls;
        } else {
            return columnNullable;
        }
    }

    private TupleElement<?> getTupleElement(final int ix) {
        return m_tupleElements[ix - 1];
    }

}
