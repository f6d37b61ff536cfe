/*
 * Describes the parameters of a prepared JPA query, as taken by Query from
 * TypedQuery.getParameters. Indexes are 1-based, so index 1 reads array slot 0; an index outside 1
 * to the count throws ArrayIndexOutOfBoundsException. Types map to JDBC codes through
 * Driver.getTypeCode, and precision and scale are reported as unknown (-1).
 */
package com.fenvedex.oda;

import javax.persistence.Parameter;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

final class ParameterMetaData implements IParameterMetaData {

    private final Parameter<?>[] m_parameters;

    ParameterMetaData(final Parameter<?>[] parameters) {
        m_parameters = parameters;
    }

    public int getParameterCount() throws OdaException {
        return m_parameters.length;
    }

    public int getParameterMode(final int ix) throws OdaException {
        // Every parameter is an input one, matching DataSetMetaData, which supports only input
        // parameters.
        return parameterModeIn;
    }

    public String getParameterName(final int ix) throws OdaException {
        // JPA gives a positional parameter a null name, which Query.findInParameter skips.
        return getParameter(ix).getName();
    }

    public int getParameterType(final int ix) throws OdaException {
        return Driver.getTypeCode(getParameter(ix).getParameterType());
    }

    public String getParameterTypeName(final int ix) throws OdaException {
        return getParameter(ix).getParameterType().getName();
    }

    public int getPrecision(final int ix) throws OdaException {
        return -1;
    }

    public int getScale(final int ix) throws OdaException {
        return -1;
    }

    public int isNullable(final int ix) throws OdaException {
        // A primitive type can never hold null; for wrappers and other classes nullability is left
        // unknown.
        if (getParameter(ix).getParameterType().isPrimitive()) {
            return parameterNoNulls;
        } else {
            return parameterNullableUnknown;
        }
    }

    private Parameter<?> getParameter(final int ix) {
        return m_parameters[ix - 1];
    }

}
