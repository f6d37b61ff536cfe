package com.fenvedex.oda;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

/**
 * Hands out a fresh Connection per call; nothing is cached or pooled, which is why
 * getMaxConnections reports no limit.
 */
public final class Driver implements IDriver {

    /**
     * Definition for the ODA data source id
     */
    static String ODA_DATA_SOURCE_ID =  "com.fenvedex.oda";

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.datatools.connectivity.oda.IDriver#setAppContext(java.lang.Object)
     */
    public void setAppContext(Object context) throws OdaException {
        // Do nothing; this driver does not support pass-through context
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.datatools.connectivity.oda.IDriver#setLogConfiguration(org.eclipse.datatools.connectivity
     * .oda.LogConfiguration)
     */
    public void setLogConfiguration(LogConfiguration logConfig) throws OdaException {
        // Nothing to do.
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.datatools.connectivity.oda.IDriver#getMaxConnections()
     */
    public int getMaxConnections() throws OdaException {
        // Return zero indicating the number of maximum connections is not limited.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.datatools.connectivity.oda.IDriver#getConnection(java.lang.String)
     */
    public IConnection getConnection(String dataSourceType) throws OdaException {
        // The dataSourceType passed by the consumer application is not used here
        //
        // Note: Open connections are not cached for reuse.
        return new Connection();
    }

    /**
     * Gets the local name of the specified native data type code.
     */
    static String getNativeDataTypeName(int nativeDataTypeCode) throws OdaException {
        // The manifest is looked up by ODA_DATA_SOURCE_ID, which must match the data source id
        // this plugin declares; it is the same string as Activator.PLUGIN_ID.
        ExtensionManifest manifest = Driver.getManifest();
        DataTypeMapping datatypemap = manifest.getDataSetType(null).getDataTypeMapping(nativeDataTypeCode);
        // Codes with no mapping in the manifest yield the literal "Non-defined" rather than null.
        return (datatypemap != null) ? datatypemap.getNativeType() : "Non-defined";
    }

    /**
     * Returns the ODA Manifest instance to which the current driver instance belongs.
     */
    private static ExtensionManifest getManifest() throws OdaException {
        // get this ODA driver's ExtensionManifest
        return ManifestExplorer.getInstance().getExtensionManifest(ODA_DATA_SOURCE_ID);
    }

    /** A table to map system data types to JDBC types. */
    static int getTypeCode(final Class<?> sysType) {
        // Matching is by exact class identity, so subclasses of the listed types, entity classes
        // and all other types fall through to JAVA_OBJECT. Primitive and wrapper classes map
        // alike: int.class and Integer.class both give INTEGER.
        if (sysType == boolean.class || sysType == Boolean.class) {
            return java.sql.Types.BOOLEAN;
        } else if (sysType == byte.class || sysType == Byte.class) {
            return java.sql.Types.TINYINT;
        } else if (sysType == short.class || sysType == Short.class) {
            return java.sql.Types.SMALLINT;
        } else if (sysType == int.class || sysType == Integer.class) {
            return java.sql.Types.INTEGER;
        } else if (sysType == long.class || sysType == Long.class) {
            return java.sql.Types.BIGINT;
        } else if (sysType == BigInteger.class) {
            return java.sql.Types.NUMERIC;
        } else if (sysType == float.class || sysType == Float.class) {
            return java.sql.Types.REAL;
        } else if (sysType == double.class || sysType == Double.class) {
            return java.sql.Types.DOUBLE;
        } else if (sysType == BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        } else if (sysType == String.class) {
            return java.sql.Types.VARCHAR;
        } else if (sysType == Date.class) {
            return java.sql.Types.DATE;
        } else if (sysType == Time.class) {
            return java.sql.Types.TIME;
        } else if (sysType == Timestamp.class) {
            return java.sql.Types.TIMESTAMP;
        } else if (sysType == java.util.Date.class) {
            // java.util.Date carries both date and time, so it maps to TIMESTAMP like
            // java.sql.Timestamp.
            return java.sql.Types.TIMESTAMP;
        } else {
            // Also returned for a null type, since null matches no branch.
            return java.sql.Types.JAVA_OBJECT;
        }
    }

}
