/*
 * Wraps a JPA Query so that a runtime exception thrown by the wrapped query is passed to
 * DBExceptionHandler.translateException. Result methods return the wrapped query's result
 * unchanged. Every builder method wraps the Query returned by the delegate in a new proxy, so a
 * chain such as setParameter then setMaxResults then getResultList keeps the translation at each
 * step.
 */
package com.sun.vda.service.persistence;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TemporalType;

class QueryProxy implements Query {
    /**
     * Every call is forwarded to this delegate; it is set once in the constructor.
     */
    private Query mQuery = null;

    /**
     * Package-private, so queries are wrapped only by code in this package.
     */
    QueryProxy(Query aQuery) {
        this.mQuery = aQuery;
    }

    @Override
    public List getResultList() {
        // Starts as null so that, if translateException returns without throwing, the method
        // returns null.
        List list = null;
        try {
            list = mQuery.getResultList();
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        };
        return list;
    }

    @Override
    public Object getSingleResult() {
        Object result = null;
        try {
            result = mQuery.getSingleResult();
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return result;
    }

    @Override
    public int executeUpdate() {
        // Starts at zero, so a translated failure that does not throw reports zero updated rows.
        int updatedCount = 0;
        try {
            updatedCount = mQuery.executeUpdate();
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return updatedCount;
    }

    @Override
    public Query setMaxResults(int maxResult) {
        QueryProxy query = null;
        try {
            // Wraps whatever Query the delegate returns rather than returning this, so the chain
            // stays proxied even when the delegate hands back a different object.
            query = new QueryProxy(mQuery.setMaxResults(maxResult));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setFirstResult(int startPosition) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setFirstResult(startPosition));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setHint(String hintName, Object value) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setHint(hintName, value));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(String name, Object value) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(name, value));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(String name, Date value, TemporalType temporalType) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(name, value, temporalType));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(String name, Calendar value, TemporalType temporalType) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(name, value, temporalType));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(int position, Object value) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(position, value));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(int position, Date value, TemporalType temporalType) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(position, value, temporalType));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setParameter(int position, Calendar value, TemporalType temporalType) {
        QueryProxy query = null;
        try {
            query = new QueryProxy(mQuery.setParameter(position, value, temporalType));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

    @Override
    public Query setFlushMode(FlushModeType flushMode) {
        QueryProxy query = null;
        try {
            // On a translated failure that does not throw, query stays null and null is returned.
            query=  new QueryProxy(mQuery.setFlushMode(flushMode));
        } catch (RuntimeException ex) {
            DBExceptionHandler.translateException(ex);
        }
        return query;
    }

}
