/*
 * Stand-in for the JPA provider of the object database that the driver is written for, which
 * can't be had here. It hands the work on to Hibernate ORM and wraps what Hibernate gives, adding
 * what the driver reads from its provider: the select items of a compiled query among its hints,
 * the span of the failing part of a query that does not compile, and entity ids for JDOHelper.
 */
package com.fenvedex.stubs.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.JDOImplHelper;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TupleElement;
import javax.persistence.TypedQuery;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

import org.hibernate.jpa.HibernatePersistenceProvider;
import org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor;
import org.hibernate.jpa.boot.internal.PersistenceXmlParser;
import org.hibernate.type.Type;

/**
 * Chosen by a persistence unit that names it in its provider element; for any other unit it
 * answers null.
 */
public final class StandInProvider implements PersistenceProvider {

    /**
     * The driver reads the select items of a query from its hints, under a key with this ending.
     */
    private static final String TUPLE_ELEMENTS_HINT = ".tuple-elements"; //$NON-NLS-1$

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public EntityManagerFactory createEntityManagerFactory(final String unitName, final Map map) {
        final Map<Object, Object> properties = new HashMap<Object, Object>();
        if (map != null) {
            properties.putAll(map);
        }
        for (final ParsedPersistenceXmlDescriptor unit : PersistenceXmlParser.locatePersistenceUnits(properties)) {
            if (unit.getName().equals(unitName) && getClass().getName().equals(unit.getProviderClassName())) {
                // Without this, Hibernate answers null for a unit that names another provider.
                properties.put("javax.persistence.provider", HibernatePersistenceProvider.class.getName()); //$NON-NLS-1$
                final EntityManagerFactory emf = new HibernatePersistenceProvider()
                        .createEntityManagerFactory(unitName, properties);
                final ObjectIds objectIds = new ObjectIds(emf);
                JDOImplHelper.getInstance().addStateInterrogation(objectIds);
                return wrap(EntityManagerFactory.class, new Wrapper(emf) {
                    @Override
                    Object call(final Object proxy, final Method method, final Object[] args) throws Throwable {
                        if (method.getName().equals("createEntityManager")) { //$NON-NLS-1$
                            final EntityManager em = (EntityManager)super.call(proxy, method, args);
                            return wrapEntityManager(em, (EntityManagerFactory)proxy);
                        }
                        if (method.getName().equals("close")) { //$NON-NLS-1$
                            JDOImplHelper.getInstance().removeStateInterrogation(objectIds);
                        }
                        return super.call(proxy, method, args);
                    }
                });
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public EntityManagerFactory createContainerEntityManagerFactory(final PersistenceUnitInfo info, final Map map) {
        throw new UnsupportedOperationException();
    }

    public void generateSchema(final PersistenceUnitInfo info, @SuppressWarnings("rawtypes") final Map map) {
        throw new UnsupportedOperationException();
    }

    public boolean generateSchema(final String persistenceUnitName, @SuppressWarnings("rawtypes") final Map map) {
        return false;
    }

    public ProviderUtil getProviderUtil() {
        return new HibernatePersistenceProvider().getProviderUtil();
    }

    private static EntityManager wrapEntityManager(final EntityManager em, final EntityManagerFactory factory) {
        return wrap(EntityManager.class, new Wrapper(em) {
            @Override
            Object call(final Object proxy, final Method method, final Object[] args) throws Throwable {
                if (method.getName().equals("getEntityManagerFactory")) { //$NON-NLS-1$
                    return factory;
                }
                if (method.getName().equals("createQuery") && args.length == 2 && args[0] instanceof String) { //$NON-NLS-1$
                    return wrapQuery(em, (String)args[0], (Class<?>)args[1]);
                }
                return super.call(proxy, method, args);
            }
        });
    }

    /**
     * The query is compiled on its first use, where a compile failure becomes a PersistenceException
     * caused by a QueryCompileException.
     */
    private static TypedQuery<?> wrapQuery(final EntityManager em, final String queryText, final Class<?> resultClass) {
        return wrap(TypedQuery.class, new Wrapper(null) {
            @Override
            Object call(final Object proxy, final Method method, final Object[] args) throws Throwable {
                if (m_target == null) {
                    try {
                        m_target = em.createQuery(queryText, resultClass);
                    } catch (final RuntimeException x) {
                        throw QueryCompileException.of(queryText, x);
                    }
                }
                if (method.getName().equals("getHints")) { //$NON-NLS-1$
                    return hintsOf((TypedQuery<?>)m_target);
                }
                return super.call(proxy, method, args);
            }
        });
    }

    private static Map<String, Object> hintsOf(final TypedQuery<?> query) {
        final org.hibernate.query.Query<?> compiled = query.unwrap(org.hibernate.query.Query.class);
        @SuppressWarnings("deprecation")
        final String[] aliases = compiled.getReturnAliases();
        @SuppressWarnings("deprecation")
        final Type[] types = compiled.getReturnTypes();
        final TupleElement<?>[] elements = new TupleElement<?>[types.length];
        for (int i = 0; i < types.length; i++) {
            elements[i] = new SelectItem(aliases == null ? null : aliases[i], types[i].getReturnedClass());
        }
        return new HashMap<String, Object>(query.getHints()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object get(final Object key) {
                return String.valueOf(key).endsWith(TUPLE_ELEMENTS_HINT) ? elements : super.get(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(final Class<T> type, final Wrapper wrapper) {
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, wrapper);
    }

    /**
     * Hands each call on to the wrapped object; a chained call, which answers that object, answers
     * the wrapper.
     */
    private static class Wrapper implements InvocationHandler {

        Object m_target;

        Wrapper(final Object target) {
            m_target = target;
        }

        public final Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            return call(proxy, method, args == null ? new Object[0] : args);
        }

        Object call(final Object proxy, final Method method, final Object[] args) throws Throwable {
            try {
                final Object result = method.invoke(m_target, args);
                return result == m_target ? proxy : result;
            } catch (final InvocationTargetException x) {
                throw x.getCause();
            }
        }
    }

    private static final class SelectItem implements TupleElement<Object> {

        private final String m_alias;
        private final Class<?> m_javaType;

        SelectItem(final String alias, final Class<?> javaType) {
            m_alias = alias;
            m_javaType = javaType;
        }

        @SuppressWarnings("unchecked")
        public Class<? extends Object> getJavaType() {
            return (Class<Object>)m_javaType;
        }

        public String getAlias() {
            return m_alias;
        }
    }

}
