/*
 * Opens a JPA persistence context for the report engine and hands out the query and metadata
 * objects that use it. open turns the url property into an EntityManagerFactory and one
 * EntityManager, which Query reads through getEntityManager, so open must come before any
 * Query.prepare. close releases the manager and then its factory. Locale, app context, commit and
 * rollback are accepted and ignored.
 */
package com.fenvedex.oda;

import com.ibm.icu.util.ULocale;

import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

final class Connection implements IConnection {

    private EntityManager m_em;

    public void setAppContext(final Object context) throws OdaException {
        // Nothing to do.
    }

    public void setLocale(final ULocale locale) throws OdaException {
        // Nothing to do.
    }

    public IDataSetMetaData getMetaData(final String dataSetType) throws OdaException {
        return new DataSetMetaData(this);
    }

    public EntityManager getEntityManager() {
        return m_em;
    }

    public void open(final Properties connectionProperties) throws OdaException {
        // The url property is used as the persistence-unit name given to Persistence, not as a
        // network address.
        final String url = connectionProperties.getProperty("url"); //$NON-NLS-1$
        final EntityManagerFactory emf = Persistence.createEntityManagerFactory(url);
        m_em = emf.createEntityManager();
    }

    public void close() throws OdaException {
        if (isOpen()) {
            // The factory is fetched before the manager is closed, because a closed EntityManager
            // may no longer be asked for it; clearing m_em afterwards makes a second close do
            // nothing.
            final EntityManagerFactory emf = m_em.getEntityManagerFactory();
            m_em.close();
            emf.close();
            m_em = null;
        }
    }

    public boolean isOpen() throws OdaException {
        // True only while a manager exists and reports itself open; before open or after close
        // this is false.
        if (m_em != null && m_em.isOpen()) {
            return true;
        } else {
            return false;
        }
    }

    public int getMaxQueries() throws OdaException {
        return 0;
    }

    public IQuery newQuery(final String dataSetType) throws OdaException {
        return new Query(this);
    }

    public void commit() throws OdaException {
        // Nothing to do.
    }

    public void rollback() throws OdaException {
        // Nothing to do.
    }

}
