/*
 * Part of the stand-in for the object database's JPA provider: the failure of a query that does
 * not compile, with the span of its failing part in the query text.
 */
package com.fenvedex.stubs.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.PersistenceException;

/**
 * The cause of the PersistenceException that is thrown; getProperty gives "pos" and "endPos", the
 * start and the end (exclusive) of the failing part.
 */
public final class QueryCompileException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    /**
     * Where Hibernate names the failing part: a name that is not mapped or can't be resolved, or an
     * unexpected token ("null" at the end of the text). Its columns count in its own rewritten text,
     * so the name is looked up in the original text.
     */
    private static final Pattern[] FAILING_PART = {
        Pattern.compile("(\\S+) is not mapped"), //$NON-NLS-1$
        Pattern.compile("could not resolve property: (\\S+) of"), //$NON-NLS-1$
        Pattern.compile("Invalid path: '([^']+)'"), //$NON-NLS-1$
        Pattern.compile("unexpected token:? \\[?(?!null\\b)([^\\s\\]]+)"), //$NON-NLS-1$
    };

    private final int m_pos;
    private final int m_endPos;

    private QueryCompileException(final String message, final Throwable cause, final int pos, final int endPos) {
        super(message, cause);
        m_pos = pos;
        m_endPos = endPos;
    }

    static PersistenceException of(final String queryText, final RuntimeException failure) {
        final String message = failure.getMessage();
        int pos = 0;
        int endPos = queryText.length();
        for (final Pattern pattern : FAILING_PART) {
            final Matcher matcher = message == null ? null : pattern.matcher(message);
            if (matcher != null && matcher.find()) {
                final String name = matcher.group(1);
                final Matcher inText = Pattern.compile(boundary(name.charAt(0), "(?<![\\w$])") + Pattern.quote(name) //$NON-NLS-1$
                        + boundary(name.charAt(name.length() - 1), "(?![\\w$])")).matcher(queryText); //$NON-NLS-1$
                if (inText.find()) {
                    pos = inText.start();
                    endPos = inText.end();
                }
                break;
            }
        }
        return new PersistenceException(message, new QueryCompileException(message, failure, pos, endPos));
    }

    /** A name is matched whole: an edge that is part of a word must not go on into another. */
    private static String boundary(final char edge, final String lookaround) {
        return Character.isJavaIdentifierPart(edge) ? lookaround : ""; //$NON-NLS-1$
    }

    public Object getProperty(final String name) {
        if ("pos".equals(name)) { //$NON-NLS-1$
            return Integer.valueOf(m_pos);
        } else if ("endPos".equals(name)) { //$NON-NLS-1$
            return Integer.valueOf(m_endPos);
        }
        return null;
    }

}
