/*
 * Stands in for the ODA design UI of BIRT's designer, which is not served: turns what an ODA
 * runtime driver reports into the ODA design model.
 */
package org.eclipse.datatools.connectivity.oda.design.ui.designsession;

import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.design.ColumnDefinition;
import org.eclipse.datatools.connectivity.oda.design.DataElementAttributes;
import org.eclipse.datatools.connectivity.oda.design.DataSetParameters;
import org.eclipse.datatools.connectivity.oda.design.DataSourceDesign;
import org.eclipse.datatools.connectivity.oda.design.DesignFactory;
import org.eclipse.datatools.connectivity.oda.design.ElementNullability;
import org.eclipse.datatools.connectivity.oda.design.ParameterDefinition;
import org.eclipse.datatools.connectivity.oda.design.ParameterMode;
import org.eclipse.datatools.connectivity.oda.design.Property;
import org.eclipse.datatools.connectivity.oda.design.ResultSetColumns;

public final class DesignSessionUtil {

	private DesignSessionUtil() {
	}

	/**
	 * Returns the public and the private properties of the data source as one.
	 */
	public static Properties getEffectiveDataSourceProperties(DataSourceDesign dataSourceDesign) {
		Properties properties = new Properties();
		putAll(properties, dataSourceDesign.getPublicProperties());
		putAll(properties, dataSourceDesign.getPrivateProperties());
		return properties;
	}

	private static void putAll(Properties properties,
			org.eclipse.datatools.connectivity.oda.design.Properties designProperties) {
		if (designProperties != null) {
			for (Property property : designProperties.getProperties()) {
				if (property.getValue() != null) {
					properties.setProperty(property.getName(), property.getValue());
				}
			}
		}
	}

	public static ResultSetColumns toResultSetColumnsDesign(IResultSetMetaData md) throws OdaException {
		ResultSetColumns columns = DesignFactory.eINSTANCE.createResultSetColumns();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			DataElementAttributes attributes = toAttributes(md.getColumnName(i), i, md.getColumnType(i),
					md.getPrecision(i), md.getScale(i), toNullability(md.isNullable(i),
							IResultSetMetaData.columnNullable, IResultSetMetaData.columnNoNulls));
			attributes.setUiDisplayName(md.getColumnLabel(i));
			ColumnDefinition column = DesignFactory.eINSTANCE.createColumnDefinition();
			column.setAttributes(attributes);
			columns.getResultColumnDefinitions().add(column);
		}
		return columns;
	}

	public static ParameterMode toParameterModeDesign(int mode) {
		switch (mode) {
		case IParameterMetaData.parameterModeOut:
			return ParameterMode.OUT_LITERAL;
		case IParameterMetaData.parameterModeInOut:
			return ParameterMode.IN_OUT_LITERAL;
		default:
			return ParameterMode.IN_LITERAL;
		}
	}

	/**
	 * Returns null where there is no parameter.
	 */
	public static DataSetParameters toDataSetParametersDesign(IParameterMetaData md, ParameterMode mode)
			throws OdaException {
		if (md == null || md.getParameterCount() == 0) {
			return null;
		}
		DataSetParameters parameters = DesignFactory.eINSTANCE.createDataSetParameters();
		for (int i = 1; i <= md.getParameterCount(); i++) {
			ParameterDefinition parameter = DesignFactory.eINSTANCE.createParameterDefinition();
			parameter.setAttributes(toAttributes(md.getParameterName(i), i, md.getParameterType(i),
					md.getPrecision(i), md.getScale(i), toNullability(md.isNullable(i),
							IParameterMetaData.parameterNullable, IParameterMetaData.parameterNoNulls)));
			parameter.setInOutMode(mode);
			parameters.getParameterDefinitions().add(parameter);
		}
		return parameters;
	}

	private static ElementNullability toNullability(int nullable, int nullableCode, int noNullsCode) {
		if (nullable == nullableCode) {
			return ElementNullability.NULLABLE_LITERAL;
		}
		return nullable == noNullsCode ? ElementNullability.NOT_NULLABLE_LITERAL : ElementNullability.UNKNOWN_LITERAL;
	}

	private static DataElementAttributes toAttributes(String name, int position, int nativeTypeCode,
			int precision, int scale, ElementNullability nullability) {
		DataElementAttributes attributes = DesignFactory.eINSTANCE.createDataElementAttributes();
		attributes.setName(name);
		attributes.setPosition(position);
		attributes.setNativeDataTypeCode(nativeTypeCode);
		attributes.setPrecision(precision);
		attributes.setScale(scale);
		attributes.setNullability(nullability);
		return attributes;
	}
}
