/*
 * Runs the ODA runtime driver end to end against the persistence unit named "sample", the way a
 * report engine would call it. Each test gets a fresh connection from open() and loses it in
 * close(). Queries are built with prepare(), then bound, executed and read, and the assertions fix
 * the expected rows, type codes and error spans. The activator test needs no connection and uses a
 * proxy BundleContext in which every method returns null.
 */
package com.fenvedex.oda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The driver's jobs, as the report engine joins them, over the sample persistence unit.
 */
public class DriverTest {

    /**
     * The query mixes a named parameter (:minAge) with a positional one (?1), so the tests bind
     * one by name and one by index. Ordering by e.id fixes the row order that the row assertions
     * rely on.
     */
    private static final String QUERY = "select e.id as id, e.name as name, e.age as age, e.hired as hired "
            + "from Employee e where e.age >= :minAge and e.age < ?1 order by e.id";

    private IConnection m_connection;

    @Before
    public void open() throws OdaException {
        m_connection = open("sample");
    }

    @After
    public void close() throws OdaException {
        m_connection.close();
    }

    private static IConnection open(final String url) throws OdaException {
        // The data source id passed is null, and the url property names the persistence unit to
        // open.
        final IConnection connection = new Driver().getConnection(null);
        final Properties properties = new Properties();
        properties.setProperty("url", url);
        connection.open(properties);
        return connection;
    }

    private IQuery prepare(final String queryText) throws OdaException {
        final IQuery query = m_connection.newQuery(null);
        query.prepare(queryText);
        return query;
    }

    @Test
    public void connects() throws OdaException {
        assertTrue(m_connection.isOpen());
        final IDataSetMetaData metaData = m_connection.getMetaData(null);
        assertSame(m_connection, metaData.getConnection());
        assertEquals("1.0", metaData.getDataSourceProductVersion());
        assertTrue(metaData.supportsNamedParameters());
        m_connection.close();
        assertFalse(m_connection.isOpen());
        // A second close on a closed connection is expected to pass without an exception.
        m_connection.close();

        // OdaException is checked, so this expects the unknown unit to fail with an unchecked
        // exception instead.
        assertThrows(RuntimeException.class, () -> open("no such unit"));
    }

    @Test
    public void runsQuery() throws OdaException {
        final IQuery query = prepare(QUERY);
        // Both bounds together select ages in [30, 45).
        query.setInt("minAge", 30);
        query.setInt(1, 45);
        query.setProperty("javax.persistence.query.timeout", "5000");
        final IResultSetMetaData metaData = query.getMetaData();
        assertEquals(4, metaData.getColumnCount());
        assertEquals("name", metaData.getColumnName(2));
        // The long id reports BIGINT, and the date column reports TIMESTAMP even though it is read
        // with getDate.
        assertEquals(Types.BIGINT, metaData.getColumnType(1));
        assertEquals(Types.TIMESTAMP, metaData.getColumnType(4));

        IResultSet rows = query.executeQuery();
        // In this range the expected rows are Ada (age 36, hired 2015-03-02) and then id 4, whose
        // hired date is null.
        assertTrue(rows.next());
        assertEquals("Ada", rows.getString("name"));
        assertEquals(36, rows.getInt(3));
        assertEquals(java.sql.Date.valueOf("2015-03-02"), rows.getDate("hired"));
        assertFalse(rows.wasNull());
        assertTrue(rows.next());
        assertEquals(4, rows.getInt("id"));
        assertNull(rows.getDate(4));
        // wasNull reports on the last column read, which here is the null date.
        assertTrue(rows.wasNull());
        assertFalse(rows.next());
        // Reading a column after next() has returned false must raise OdaException.
        assertThrows(OdaException.class, () -> rows.getObject(1));

        // setMaxRows on an executed result set cuts it to one row. On the query, it applies to
        // later executions.
        final IResultSet shrunk = query.executeQuery();
        shrunk.setMaxRows(1);
        assertTrue(shrunk.next());
        assertFalse(shrunk.next());
        query.setMaxRows(1);
        final IResultSet limited = query.executeQuery();
        assertTrue(limited.next());
        assertFalse(limited.next());
    }

    @Test
    public void bindsParameters() throws OdaException {
        final IQuery query = prepare(QUERY);
        final IParameterMetaData metaData = query.getParameterMetaData();
        assertEquals(2, metaData.getParameterCount());
        // The lookup ignores the surrounding spaces and the case, and the returned index is the
        // one the metadata calls take.
        final int minAge = query.findInParameter(" MINAGE ");
        assertEquals("minAge", metaData.getParameterName(minAge));
        assertEquals(Types.INTEGER, metaData.getParameterType(minAge));
        assertEquals(IParameterMetaData.parameterModeIn, metaData.getParameterMode(minAge));
        assertThrows(OdaException.class, () -> query.findInParameter("maxAge"));

        // [40, 50) leaves only Chen.
        query.setInt("minAge", 40);
        query.setInt(1, 50);
        final IResultSet rows = query.executeQuery();
        assertTrue(rows.next());
        assertEquals("Chen", rows.getString(2));
        assertFalse(rows.next());

        // a cleared value is not handed on to the next execution
        query.setString("minAge", "forty");
        query.clearInParameters();
        assertTrue(query.executeQuery().next());
    }

    @Test
    public void readsEntityAsClassAndId() throws OdaException {
        // "e as employee" selects the whole entity, and e.age has no alias.
        final IQuery query = prepare("select e.age, e as employee from Employee e where e.name = 'Chen'");
        assertEquals(Types.JAVA_OBJECT, query.getMetaData().getColumnType(2));
        final IResultSet rows = query.executeQuery();
        // This is Chen's row. An entity reads as its class name, '#', and its id, here 3.
        assertTrue(rows.next());
        // the column without an alias is passed over
        assertEquals("com.fenvedex.sample.Employee#3", rows.getString("employee"));
    }

    @Test
    public void spansQueryError() throws OdaException {
        final String queryText = "select e.nme from Employee e";
        // The cast to the driver's own Query class reaches the error span getters.
        final Query query = (Query)prepare(queryText);
        // Preparing the misspelled query succeeded, and the failure shows up on execution.
        assertThrows(OdaException.class, query::executeQuery);
        // The span is a start and an exclusive end into the query text: "select e." is 9
        // characters long, so 9 to 12 covers "nme".
        assertEquals("nme", queryText.substring(query.getErrorPos(), query.getErrorEndPos()));
    }

    @Test
    public void activatorKeepsContext() throws Exception {
        // The proxy stands in for an OSGi framework, and each of its methods returns null.
        final BundleContext context = (BundleContext)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
        final Activator activator = new Activator();
        activator.start(context);
        assertSame(context, Activator.getContext());
        activator.stop(context);
        // stop clears the context that start stored statically.
        assertNull(Activator.getContext());
    }

}
