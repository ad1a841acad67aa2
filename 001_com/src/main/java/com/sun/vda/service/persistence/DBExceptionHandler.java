package com.sun.vda.service.persistence;

import com.mysql.jdbc.CommunicationsException;

import java.sql.SQLException;

import javax.persistence.NoResultException;
import javax.persistence.OptimisticLockException;

import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.exceptions.EclipseLinkException;
import org.eclipse.persistence.exceptions.ExceptionHandler;
import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.sessions.AbstractSession;

/**
 * Database exception handler.
 *
 */

public class DBExceptionHandler implements ExceptionHandler {

    // Error code that mentions that the query has been deadlocked 
    // because of a different transaction doing an illegal update
    private static final int MYSQL_ERROR_TRANSACTION_ABORTED = 1205;
    
    
    private static final int MYSQL_ERROR_TEMPORARY_ERROR = 1297;

    
    // Exception returned by MySQL when an update operation 
    // would produce a deadlock.
    private static final int MYSQL_ERROR_LOCK_DEADLOCK = 1213;

    /**
     * Class constructor
     */
    public DBExceptionHandler() {
        super();
    }

    /**
     * Do not propagate any eclipselink PersistenceException
     */    
    public Object handleException(RuntimeException exception) {
        // translateException throws on every path, so this method never returns normally and the
        // null is never returned.
        translateException(exception);
        return null;
    }

    /**
     * Re-establishes the database connection. This method should be called
     * when the EJB persistence layer throws a DatabaseException
     * (or one of its subclasses). 
     * It asks the database to reset its connection enough that it can be
     * used again (eg recreates dbconnections,...).
     * 
     * 
     * @param e The exception to analyze the need for a reconnect
     */
    private static void reestablishDbConnection(RuntimeException e) {
        
        // Only a DatabaseException carries an accessor and a session. Reconnection is skipped when
        // either one is null.
        if ( !( e instanceof DatabaseException)) {
            return;
        }
        
        DatabaseException dbe = (DatabaseException) e;
        
        Accessor accessor = 
            dbe.getAccessor();
            
        AbstractSession aSession = dbe.getSession();
            
        if ( accessor != null && aSession != null) {
            accessor.reestablishConnection( aSession);
        }
    }

    /**
     * Translate exceptions, as much as possible, to life cycle exceptions.
     * 
     * 
     * @param e The exception to translate
     */
    public static void translateException(RuntimeException e) {

        // Every path of this method ends in a throw. Callers rely on that and never continue after
        // calling it.
        if ( !(e instanceof EclipseLinkException) &&
            !(e instanceof javax.persistence.PersistenceException)) {

            // Other RuntimeExceptions do not
            // need to be translated
            throw e;
        }

        // A NoResultException is not translated.
        if ( e instanceof NoResultException) {
            // NoResultException is rethrown as is, so callers can still catch it by its own type.
            throw e;
        }


        // Order matters. A communication failure is checked first, so the connection is
        // re-established before the retryable exception is thrown, even when the cause chain also
        // holds a deadlock code. Optimistic locking is checked only after both retryable cases.
        if ( isDatabaseCommunicationException(e))
        {
            reestablishDbConnection(e);

            // This may be one of exceptions caught by the retry mechanism
            throw new PersistenceOperationNotExecutedException(e);
        }

        // Verify if the exception is from a temporary problem
        if ( isTemporaryDbProblem( e)) {
            // This may be one of exceptions caught by the retry mechanism
            throw new PersistenceOperationNotExecutedException(e);
        }

        // Verify if the exception is from an OL problem
        if ( isOLException( e)) {
            throw new PersistenceOLException(e);
        }

        // Anything else becomes a generic PersistenceException with message id "error_internal".
        throw new PersistenceException(e);
    }

    /**
     * Translate SQL exceptions, if it is not a generic error it translates
     * exceptions to life cycle exceptions mainly to be able to use the retry
     * mechanism.
     *
     * 
     * @param e The exception to translate
     */
    public static void translateSqlException(SQLException e) {

        // Like translateException, this method always throws.
        if ( isTemporaryDbProblem( e)) {
            throw new PersistenceOperationNotExecutedException(e);
        }

        throw new PersistenceException( e);
    }

    /**
     * Checks if the exception comes from a temporary database problem
     * (a lock wait timeout, a deadlock or a temporary error).
     * 
     * 
     * @param aException Exception to analyze
     * 
     * @return true if it's a temporary database problem
     */
    public static boolean isTemporaryDbProblem( Throwable aException) {

        if ( aException instanceof SQLException) {
            
            int errorCode = ((SQLException)aException).getErrorCode();

            // The whole cause chain is searched, so a matching SQLException wrapped several levels
            // deep still counts.
            if ((errorCode == MYSQL_ERROR_TRANSACTION_ABORTED) || 
                (errorCode == MYSQL_ERROR_TEMPORARY_ERROR) ||
                (errorCode == MYSQL_ERROR_LOCK_DEADLOCK)) { 
                return true;
            }
        }

        Throwable cause = aException.getCause();

        // Kerpow! Recursive!
        return (cause != null) ? isTemporaryDbProblem( cause) : false;
    }

    /**
     * Checks if the exception is an optimistic locking problem.
     * 
     * 
     * @param aException Exception to analyze
     * 
     * @return true if it's an optimistic locking problem
     */
    public static boolean isOLException( Throwable aException) {

        // Both the JPA and the EclipseLink OptimisticLockException types are accepted, at any
        // depth of the cause chain.
        if ( aException instanceof OptimisticLockException ||
            aException instanceof org.eclipse.persistence.exceptions.OptimisticLockException) {
            return true;
        }

        Throwable cause = aException.getCause();

        // Kerpow! Recursive!
        return (cause != null) ? isOLException( cause) : false;
    }

    /**
     * Checks if the exception is a database communications exception.
     * 
     * 
     * @param aException Exception to analyze
     * 
     * @return true if it's a database communication problem
     */
    public static boolean isDatabaseCommunicationException
        ( Throwable aException) {

        // This is a MySQL exception class
        if ( aException instanceof CommunicationsException) {
            return true;
        }

        Throwable cause = aException.getCause();

        // Kerpow! Recursive!
        return (cause != null) 
            ? isDatabaseCommunicationException( cause) : false;
    }
}
