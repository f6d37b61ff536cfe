/*
 * Part of the stand-in for the object database's JPA provider: answers JDOHelper.getObjectId for
 * the entities of one factory with their JPA identifier. The other answers are left to JDO.
 */
package com.fenvedex.stubs.database;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.StateInterrogation;
import javax.persistence.EntityManagerFactory;

final class ObjectIds implements StateInterrogation {

    private final EntityManagerFactory m_emf;

    ObjectIds(final EntityManagerFactory emf) {
        m_emf = emf;
    }

    public Object getObjectId(final Object pc) {
        try {
            return m_emf.getPersistenceUnitUtil().getIdentifier(pc);
        } catch (final RuntimeException x) {
            // not an entity of this factory
            return null;
        }
    }

    public Boolean isPersistent(final Object pc) {
        return null;
    }

    public Boolean isTransactional(final Object pc) {
        return null;
    }

    public Boolean isDirty(final Object pc) {
        return null;
    }

    public Boolean isNew(final Object pc) {
        return null;
    }

    public Boolean isDeleted(final Object pc) {
        return null;
    }

    public Boolean isDetached(final Object pc) {
        return null;
    }

    public PersistenceManager getPersistenceManager(final Object pc) {
        return null;
    }

    public Object getTransactionalObjectId(final Object pc) {
        return null;
    }

    public Object getVersion(final Object pc) {
        return null;
    }

    public boolean makeDirty(final Object pc, final String fieldName) {
        return false;
    }

}
