/*
 * Gives the whole process static access to a JPA/EclipseLink database. initialize builds one
 * shared EntityManagerFactory from built-in defaults overlaid by a properties file, and each
 * helper then opens its own short-lived EntityManager through getEntityManager and closes it
 * before returning. The read, query, update and raw JDBC helpers share one retry pattern: on
 * PersistenceOperationNotExecutedException they log, sleep a random time below
 * MAX_WAIT_BETWEEN_RETRIES and try again, up to a limit taken from the configured read or write
 * pool maximum. retry re-runs caller logic after optimistic locking failures. initialize must run
 * before the other helpers, because they use the shared factory and the loaded properties.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.TextObfuscator;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.sessions.server.ConnectionPool;

/**
 * This class manages the databaseaccess. There is only one single EntityManagerFactory for one
 * application.
 * <p>
 * (An EntityManager instance may not be shared between multiple application threads) So this Class
 * prevides a few basic functions to retrieve and persist objects on the database.
 */
public class PersistenceManager {

    // singleton objects
    private static EntityManagerFactory mEmf;
    /**
     * Created lazily by getPersistentPBECipher and stays null if its constructor throws.
     */
    private static PersistentPBECipher mPersitentPBECipher;
    // connection properties
    private static Properties sConnectionProperties = new Properties();
    // persistance unit name in persistence.xml
    private static String mPersistenceUnit = "vdaPersistenceUnit";
    private static Logger mLogger = Logger.getLogger(PersistenceManager.class.getName());
    /**
     * One Random shared by all threads, so concurrent retries draw different wait times.
     */
    private static final Random RANDOM_SINGLETON = new Random();
    /**
     * Upper bound in milliseconds for the pause between attempts in retry().
     */
    private static final int SLEEP_INTERVAL = 10;
    /**
     * Exclusive upper bound in milliseconds for pauses between database retries: nextInt(500)
     * yields 0 to 499.
     */
    public static final int MAX_WAIT_BETWEEN_RETRIES = 500;
    /**
     * retry() makes RETRY_COUNT + 1 attempts, so 6 with the value 5.
     */
    private static final int RETRY_COUNT = 5;

    // error message for no updated rows
    public static final String ERROR_NO_ROW_UPDATE = "no_rows_updated";
    /**
     * Message of the PersistenceException thrown when the t_job_mutex row cannot be updated before
     * a raw insert.
     */
    public static final String ERROR_NO_MUTEX = "no_mutex";

    // JDBC connection properties
    private static final String PASSWORD = "eclipselink.jdbc.password";
    /**
     * Keys of EclipseLink settings that each get a default before the properties file is loaded,
     * so a value in the file replaces the default.
     */
    private static final String DRIVER = "eclipselink.jdbc.driver";
    private static final String LOG_LEVEL = "eclipselink.logging.level";
    private static final String TARGET_DB = "eclipselink.target-database";
    private static final String WRITE_CONNECTIONS_MAX = "eclipselink.jdbc.write-connections.max";
    private static final String WRITE_CONNECTIONS_MIN = "eclipselink.jdbc.write-connections.min";
    private static final String READ_CONNECTIONS_MAX = "eclipselink.jdbc.read-connections.max";
    private static final String READ_CONNECTIONS_MIN = "eclipselink.jdbc.read-connections.min";
    private static final String CACHE_TYPE_DEFAULT = "eclipselink.cache.type.default";
    private static final String CACHE_TYPE_SHARED_DEFAULT = "eclipselink.cache.shared.default";
    private static final String SESSION_CUSTOMIZER = "eclipselink.session.customizer";
    /**
     * Passed to getMaxNoOfDbOperationRetries to choose whether the read or the write pool maximum
     * becomes the retry limit.
     */
    public static final boolean IS_READ_OP = true;
    public static final boolean IS_WRITE_OP = false;

    // JDBC connection default values
    private static final String DEFAULT_DRIVER = "com.mysql.jdbc.Driver";
    private static final String DEFAULT_LOG_LEVEL = "OFF";
    private static final String DEFAULT_TARGET_DB = "MySQL4";
    /**
     * These pool sizes also act as the default retry limits: with "10", an operation is tried at
     * most 11 times.
     */
    private static final String DEFAULT_WRITE_CONNECTIONS_MAX = "10";
    private static final String DEFAULT_WRITE_CONNECTIONS_MIN = "10";
    private static final String DEFAULT_READ_CONNECTIONS_MAX = "10";
    private static final String DEFAULT_READ_CONNECTIONS_MIN = "10";
    private static final String DEFAULT_CACHE_TYPE_DEFAULT = "SoftWeak";
    private static final String DEFAULT_CACHE_TYPE_SHARED_DEFAULT = "false";
    /**
     * EclipseLink instantiates this class by name to customize the server session it builds.
     */
    private static final String SESSION_CUSTOMIZER_CLASS =
            "com.sun.vda.service.persistence.PersistenceSessionCustomizer";

    // db connection property file
    private static final String DB_CONNECTION_PROPS_FILE =
            "/etc/opt/SUNWvda/vdadbconnection.properties";

    // db connection ssl properties
    private static final String MYSQL_SSL_ENABLED = "vda.db.ssl";
    /**
     * These store files become JVM-wide SSL settings only when the SSL flag is "1" and the file
     * exists.
     */
    private static final String MYSQL_TRUST_STORE_FILE = "/etc/opt/SUNWvda/.truststore";
    private static final String MYSQL_KEY_STORE_FILE = "/etc/opt/SUNWvda/.keystore";
    /**
     * The value of this key is decrypted and used as the password for both the trust store and the
     * key store.
     */
    private static final String MYSQL_SHARED_STORE_PASSWORD = "vda.ssl.shared.password";


    /**
     * Only static members are used, so no instances are created.
     */
    private PersistenceManager() {
    }

    /**
     * Init code snippet, usually in a class implementing the ServletContextListener interface. This
     * method is synchronized and must therefore be called by one thread at the same time.
     */
    public static synchronized void initialize() throws Exception {
        // The factory is assigned first because the lines after it read from it;
        // assumeExistenceForDoesExist makes every descriptor of the EclipseLink project assume an
        // object exists instead of checking the database.
        mEmf = createEntityManagerFactory();
        JpaHelper.getEntityManagerFactory(mEmf).getServerSession().getProject()
                .assumeExistenceForDoesExist();
        // Builds the lazily created cipher now, so later callers find it already in place.
        PersistenceManager.getPersistentPBECipher();
    }

    /**
     * shutdown code snippet, usually in a class implementing the ServletContextListener interface.
     * Closes the EntityManagerFactory created by <code>initialize()</code>.
     */
    public static synchronized void uninitialize() {
        // Afterwards mEmf is null, so getEntityManager cannot create managers until initialize
        // runs again.
        closeEntityManagerFactory();
    }

    /**
     * Returns the EntityManagerFactory shared by this application.
     *
     * @return The EntityManagerFactory Object
     */
    private static synchronized EntityManagerFactory getEntityManagerFactory() {
        // Synchronized on the same class lock as initialize and uninitialize, so callers see the
        // factory most recently assigned or cleared.
        return mEmf;
    }

    /**
     * Lazy singleton guarded by the class lock, so at most one cipher is built; if construction
     * throws, the error is swallowed, null is returned and the next call tries again.
     */
    public static synchronized PersistentPBECipher getPersistentPBECipher() {
        if (mPersitentPBECipher == null) {
            try {
                mPersitentPBECipher = new PersistentPBECipher();
            } catch (Exception e) {
                PersistenceManager.mLogger.finest("The impossible happened");
            }
        }

        return mPersitentPBECipher;
    }

    /**
     * Returns a new EntityManager instance wrapped in an EntityManagerProxy.
     *
     * @return the EntityManager instance.
     */
    public static synchronized EntityManager getEntityManager() {
        // Each call creates a new manager that the caller owns and must close; the raw JDBC
        // helpers rely on the returned proxy to reach the wrapped EclipseLink manager.
        EntityManager em = getEntityManagerFactory().createEntityManager();
        // Return a proxy
        return new EntityManagerProxy(em);
    }

    /**
     * Closes the EntityManagerFactory if it is open.
     */
    public static synchronized void closeEntityManagerFactory() {
        // The null check makes repeated calls harmless, and resetting to null marks the manager as
        // uninitialized.
        if (mEmf != null) {
            mEmf.close();
            mEmf = null;
        }
    }


    /**
     * Reads the global properties from the DB to check the database. A NoResultException is
     * ignored.
     */
    public static void checkDatabase() {
        // Success shows the database can be reached and the global property table can be read;
        // other persistence exceptions reach the caller, and the manager is always closed in
        // finally.
        javax.persistence.EntityManager em = PersistenceManager.getEntityManager();
        try {
            Query query = em.createQuery("SELECT p FROM PersistentGlobalProperty p");
            // The rows are discarded; only whether the query runs matters.
            query.getResultList();
        } catch (NoResultException e) {
            return;
        } finally {
            em.close();
        }

    }

    /**
     * Increments the automatic shutdown counter with raw sql. The counter is only incremented if
     * automatic shutdown is enabled (global value '1').
     */
    public static void incrementAutomaticShutdownCounter() {

        boolean repeat = false;
        int count = 0;
        // The write pool maximum is the retry limit here; with 10, the update runs at most 11
        // times.
        int maxNoOfRetries = getMaxNoOfDbOperationRetries(PersistenceManager.IS_WRITE_OP);
        EntityManager em = null;

        try {
            // One manager serves every attempt, and each attempt opens its own transaction on it.
            em = getEntityManager();

            do {
                repeat = false;
                EntityTransaction tx = null;

                try {
                    tx = em.getTransaction();
                    tx.begin();
                    // Increments the counter and its version only when the automatic_shutdown row
                    // holds '1'; the inner SELECT * is wrapped in a derived table because MySQL
                    // does not allow a subquery to read the table being updated directly.
                    em.createNativeQuery(
                            "UPDATE t_globalpreferences SET global_value=global_value+1, version=version+1 WHERE global_key='automatic_shutdown_counter' AND (SELECT COUNT(*) FROM (SELECT * FROM t_globalpreferences) AS preferences      WHERE global_key='automatic_shutdown' AND global_value='1') > 0")
                            .executeUpdate();
                    tx.commit();
                    // Returning here still runs the inner finally, which finds the committed
                    // transaction inactive, and the outer finally, which closes the manager.
                    return;

                } catch (PersistenceOperationNotExecutedException peonee) {
                    // Post-increment: with a limit of 10, failures 1 to 10 lead to a retry and the
                    // 11th failure is rethrown.
                    if (count++ < maxNoOfRetries) {
                        repeat = true;
                        PersistenceManager.mLogger
                                .finest("Incrementing Automatic Shutdown Counter " + count
                                        + ". attempt failed. Database operation could not be "
                                        + "executed either due to a transaction wait timeout "
                                        + "or a broken database connection. Trying again...");
                    } else {
                        throw peonee;
                    }
                } finally {
                    // Rolls back a transaction left active by a failure, so the next attempt's
                    // begin does not meet an active one.
                    if (tx.isActive()) {
                        tx.rollback();
                    }
                }
                // A random pause keeps competing threads from colliding again at the same moment.
                PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);
            } while (repeat && count <= maxNoOfRetries);
        } finally {
            em.close();
        }
    }

    /**
     * Creates one database EntityManagerFactory for this application.
     */
    private static EntityManagerFactory createEntityManagerFactory() throws Exception {
        try {
            // Defaults are set before load, so the keys present in the file override them; keys
            // the file omits keep these values.
            sConnectionProperties.setProperty(DRIVER, DEFAULT_DRIVER);
            sConnectionProperties.setProperty(LOG_LEVEL, DEFAULT_LOG_LEVEL);
            sConnectionProperties.setProperty(TARGET_DB, DEFAULT_TARGET_DB);
            sConnectionProperties.setProperty(WRITE_CONNECTIONS_MAX, DEFAULT_WRITE_CONNECTIONS_MAX);
            sConnectionProperties.setProperty(WRITE_CONNECTIONS_MIN, DEFAULT_WRITE_CONNECTIONS_MIN);
            sConnectionProperties.setProperty(READ_CONNECTIONS_MAX, DEFAULT_READ_CONNECTIONS_MAX);
            sConnectionProperties.setProperty(READ_CONNECTIONS_MIN, DEFAULT_READ_CONNECTIONS_MIN);
            sConnectionProperties.setProperty(CACHE_TYPE_DEFAULT, DEFAULT_CACHE_TYPE_DEFAULT);
            sConnectionProperties.setProperty(CACHE_TYPE_SHARED_DEFAULT,
                    DEFAULT_CACHE_TYPE_SHARED_DEFAULT);
            sConnectionProperties.setProperty(SESSION_CUSTOMIZER, SESSION_CUSTOMIZER_CLASS);
            // A missing or unreadable file throws here; the catch below logs it and rethrows, so
            // initialize fails.
            sConnectionProperties.load(new FileInputStream(DB_CONNECTION_PROPS_FILE));

            TextObfuscator te = new TextObfuscator();
            // The stored password is decrypted and written back, so the factory receives the
            // usable value.
            String pw = sConnectionProperties.getProperty(PASSWORD);
            pw = te.decrypt(pw);
            sConnectionProperties.setProperty(PASSWORD, pw);

            // A missing flag becomes an empty string, so SSL is configured only when the value is
            // exactly "1".
            final String sslEnabled = sConnectionProperties.getProperty(MYSQL_SSL_ENABLED) != null
                    ? sConnectionProperties.getProperty(MYSQL_SSL_ENABLED) : new String();
            if (sslEnabled.equals("1")) { // SSL is enabled
                final String shardStorePassword =
                        sConnectionProperties.getProperty(MYSQL_SHARED_STORE_PASSWORD);
                // Without a stored store password, an empty string is used for both stores.
                final String decodedShardStorePassword = (shardStorePassword != null)
                        ? te.decrypt(shardStorePassword) : new String();

                // javax.net.ssl system properties apply to the whole JVM, and each store is set
                // only if its file exists.
                if (new File(MYSQL_TRUST_STORE_FILE).exists()) {
                    System.setProperty("javax.net.ssl.trustStore", MYSQL_TRUST_STORE_FILE);
                    System.setProperty("javax.net.ssl.trustStorePassword",
                            decodedShardStorePassword);
                }
                if (new File(MYSQL_KEY_STORE_FILE).exists()) {
                    System.setProperty("javax.net.ssl.keyStore", MYSQL_KEY_STORE_FILE);
                    System.setProperty("javax.net.ssl.keyStorePassword",
                            decodedShardStorePassword);
                }
            }
        } catch (Exception e) {
            // Logged at fine level and rethrown unchanged, so the caller of initialize sees the
            // original cause.
            PersistenceManager.mLogger.fine("Error reading database connection parameter file ("
                    + DB_CONNECTION_PROPS_FILE + ")");
            throw e;
        }

        // The properties given here override same-named settings of the persistence unit.
        EntityManagerFactory emf =
                Persistence.createEntityManagerFactory(mPersistenceUnit, sConnectionProperties);
        // Asking for the server session makes EclipseLink log in now, so connection problems
        // surface during initialize rather than on first use; the JPA exception is wrapped in this
        // package's PersistenceException.
        try {
            // force creation of the server session
            JpaHelper.getEntityManagerFactory(emf).getServerSession();
        } catch (javax.persistence.PersistenceException pe) {
            throw new PersistenceException(pe);
        }

        return emf;
    }

    /**
     * Returns number of connection property as int. Indicates how often we try to get a connection
     * until an exception is thrown.
     *
     * @param connProperty
     * @return no of max retries
     */

    private static int getConnectionPropertyAsInt(String connProperty) {

        // Checked only when assertions are enabled.
        assert connProperty != null : "Invalid parameter, must not be null";

        // A missing or non-numeric value makes parseInt throw NumberFormatException, so 0 is
        // returned, which means a single attempt with no retries.
        String retryValue = sConnectionProperties.getProperty(connProperty);
        int maxRetries = 0;

        try {
            maxRetries = Integer.parseInt(retryValue);
        } catch (NumberFormatException e) {
            PersistenceManager.mLogger
                    .finest("Error converting connection property name: " + connProperty
                            + ", value: " + retryValue + " to int");

        }

        return maxRetries;
    }

    /**
     * A read operation uses the read pool maximum and a write uses the write pool maximum; for
     * example "10" gives 10 retries, or 11 attempts.
     */
    public static int getMaxNoOfDbOperationRetries(boolean isReadOp) {
        if (isReadOp) {
            return getConnectionPropertyAsInt(READ_CONNECTIONS_MAX);
        } else {
            return getConnectionPropertyAsInt(WRITE_CONNECTIONS_MAX);
        }
    }


    /**
     * gets an object from the database.
     *
     * @param entityType
     * @param id
     * @return the desired object or null
     */
    @SuppressWarnings("unchecked")
    protected static <T> T getPersistentObject(Class entityType, String id) {
        boolean repeat = false;
        int count = 0;
        int maxNoOfRetries = PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_READ_OP);
        T object = null;
        Long longId = 0L;

        // Convert id string to long ...
        try {
            // Ids arrive as strings; a non-numeric id such as "abc" returns null without touching
            // the database.
            longId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            PersistenceManager.mLogger.finest("Error invalid object id provided (" + id + ")");
            return null;
        }

        do {
            // Each attempt gets a new manager, and finally closes it on return, retry and throw
            // alike.
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                // object does exists ?
                object = (T) em.find(entityType, longId);

                // find returns null when no row matches; that case is logged and null is returned,
                // not retried.
                if (object == null) {
                    PersistenceManager.mLogger
                            .finest("Warning object not found in database (objectClass: "
                                    + entityType + ", id: " + id + ")");
                }
                return object;

            } catch (PersistenceOperationNotExecutedException peonee) {
                // Post-increment: with a limit of 10, failures 1 to 10 lead to a retry and the
                // 11th failure is rethrown.
                if (count++ < maxNoOfRetries) {
                    repeat = true;
                    PersistenceManager.mLogger.finest("Retrieving object " + entityType + " " + count
                            + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } catch (PersistenceException pe) {
                // An EntityNotFoundException cause means the row vanished between lookup and load,
                // so it is treated as not found and null is returned.
                if (pe.getCause() != null && pe.getCause() instanceof EntityNotFoundException) {
                    repeat = false;
                    PersistenceManager.mLogger.finest("Warning object not found in database (" + id
                            + ") must just have been removed");
                    return null;
                } else {
                    // Any other persistence error is passed on without a retry.
                    throw pe;
                }
            } finally {
                em.close();
            }

            // Each branch of the body returns, throws, or sets repeat with count no greater than
            // the limit, so the loop repeats until a return or a throw.
            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (repeat && count <= maxNoOfRetries);

        return object;
    }

    /**
     * gets all objects from the database. Use carefully!
     *
     * @param entityClass
     * @return the desired objects or empty collection
     */
    protected static <T> Collection<T> getPersistentObjects(Class entityClass) {
        boolean repeat = false;
        int count = 0;
        int maxNoOfRetries = PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_READ_OP);
        Collection<T> collection = null;

        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                // The JPQL is built from the simple class name, so the entity must be known by
                // that name.
                Query query =
                        em.createQuery("SELECT o FROM " + entityClass.getSimpleName() + " o");
                collection = query.getResultList();
                // Calling size fills the result while the manager is still open, before finally
                // closes it.
                collection.size();
                return collection;
            } catch (PersistenceOperationNotExecutedException peonee) {
                if (count++ < maxNoOfRetries) {
                    repeat = true;
                    PersistenceManager.mLogger.finest("Retrieving objects " + entityClass + " "
                            + count + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                em.close();
            }

            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (repeat && count <= maxNoOfRetries);

        return collection;
    }

    /**
     * load the collection, retrying if the database operation could not be executed.
     *
     * @param bulk colection to load
     */
    @SuppressWarnings("unused")
    public static void loadPersistentObjects(Collection bulk) {
        boolean repeat = false;
        int count = 0;
        int maxNoOfRetries = PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_READ_OP);

        do {
            // A manager is opened and closed on each attempt around the load.
            EntityManager em = PersistenceManager.getEntityManager();

            try {
                // Touching size makes the collection load its contents; a
                // PersistenceOperationNotExecutedException raised by that load is retried like the
                // other helpers.
                int l = bulk.size();
                return;
            } catch (PersistenceOperationNotExecutedException peonee) {
                if (count++ < maxNoOfRetries) {
                    repeat = true;
                    PersistenceManager.mLogger.finest("Loading objects " + count
                            + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                em.close();
            }

            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (repeat && count <= maxNoOfRetries);
    }

    /**
     * execute a named query.
     *
     * @param namedQuery
     * @param parameterMap, may be <code>null</code> indicates that the named query has no
     *        parameters
     * @return the <code>Collection</code> containing the query result
     */
    public static <T>Collection<T> executeNamedQuery(String namedQuery,
            Hashtable<Integer, Object> parameterMap) {

        boolean repeat = false;
        int count = 0;
        // Uses the write pool maximum as its retry limit, even though it only runs a query.
        int maxNoOfRetries =
                PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_WRITE_OP);
        Collection<T> collection = null;

        do {
            EntityManager em = getEntityManager();
            try {
                Query query = em.createNamedQuery(namedQuery);
                if (parameterMap != null) {
                    // Each value is converted through toString and parseInt, so every parameter is
                    // bound as an Integer at the position given by its key; a value such as "x"
                    // throws NumberFormatException, which is not retried.
                    for (Integer k : parameterMap.keySet()) {
                        query.setParameter(k.intValue(),
                                Integer.valueOf(Integer.parseInt(parameterMap.get(k).toString())));
                    }
                }

                collection = query.getResultList();
                // Calling size fills the result before finally closes the manager.
                collection.size();
                return collection;
            } catch (PersistenceOperationNotExecutedException peonee) {
                if (count++ < maxNoOfRetries) {
                    repeat = true;
                    PersistenceManager.mLogger.finest("Executing named query '" + namedQuery + "' "
                            + count + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                em.close();
            }

            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (repeat && count <= maxNoOfRetries);

        return collection;
    }


    public static int executeNamedUpdate(String namedQuery,
            Hashtable<Integer, Object> parameterMap) {

        boolean repeat = false;
        int count = 0;
        int maxNoOfRetries =
                PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_WRITE_OP);
        int result = 0;

        do {
            EntityManager em = PersistenceManager.getEntityManager();
            EntityTransaction tx = null;
            try {
                tx = em.getTransaction();
                // Each attempt runs the update in its own transaction.
                tx.begin();
                Query query = em.createNamedQuery(namedQuery);
                if (parameterMap != null) {
                    for (Integer k : parameterMap.keySet()) {
                        query.setParameter(k.intValue(),
                                Integer.valueOf(Integer.parseInt(parameterMap.get(k).toString())));
                    }
                }

                // executeUpdate returns the number of rows affected, which becomes the method's
                // result.
                result = query.executeUpdate();

                tx.commit();
                return result;
            } catch (PersistenceOperationNotExecutedException peonee) {
                if (count++ < maxNoOfRetries) {
                    repeat = true;
                    PersistenceManager.mLogger.finest("Executing named update '" + namedQuery + "' "
                            + count + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                // A failed attempt leaves the transaction active, so it is rolled back here; after
                // a commit it is inactive and nothing happens.
                if (tx.isActive()) {
                    tx.rollback();
                }
                em.close();
            }

            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (repeat && count <= maxNoOfRetries);

        return result;

    }

    /**
     * Attempt a raw JDBC insert after acquiring the t_job_mutex row. The generated primary key is
     * returned.
     *
     * @param sql
     * @return the id of the created object
     */
    public static long executeRawJDBCInsert(String sql) {
        int count = 0;
        int maxNoOfRetries =
                PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_WRITE_OP);

        Long newId = null;

        // Only the loop condition bounds the attempts; a success returns and an exhausted retry
        // limit throws from the catch below.
        do {
            Statement stmt = null;
            EntityManager em = null;
            ConnectionPool serverPool = null;
            Accessor jdbcAccess = null;
            Connection con = null;

            try {
                try {
                    // Unwraps the proxy to reach the EclipseLink manager, which requires
                    // getEntityManager to return an EntityManagerProxy.
                    em = ((EntityManagerProxy) getEntityManager()).getWrappedInstance();
                    serverPool =
                            (JpaHelper.getEntityManager(em)).getServerSession()
                                    .getDefaultConnectionPool();
                    // The connection is taken straight from the server session's default pool,
                    // outside any JPA transaction, and must go back to that pool in finally.
                    jdbcAccess = serverPool.acquireConnection();
                    con = jdbcAccess.getConnection();
                    stmt = con.createStatement();
                    // With auto-commit off, the mutex update and the insert commit or roll back
                    // together.
                    con.setAutoCommit(false);

                    // Updating the t_job_mutex row keeps that row locked until commit or rollback,
                    // so concurrent raw inserts that pass through here run one at a time; zero
                    // updated rows means the row is missing, and the work is rolled back.
                    if (stmt.executeUpdate(
                            "UPDATE t_globalpreferences SET global_value='1' WHERE global_key='t_job_mutex'") == 0) {
                        con.rollback();
                        throw new PersistenceException(ERROR_NO_MUTEX);
                    }

                    // RETURN_GENERATED_KEYS asks the driver to keep the keys it generates; res is
                    // the number of inserted rows.
                    int res = stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
                    con.commit();

                    if (res != 0) {
                        // The first generated key becomes the returned id.
                        ResultSet rs = stmt.getGeneratedKeys();
                        rs.first();
                        newId = rs.getLong(1);
                    } else {
                        throw new PersistenceException(PersistenceManager.ERROR_NO_ROW_UPDATE);
                    }
                    return newId;
                } catch (SQLException e) {
                    // Any PersistenceOperationNotExecutedException leaving this inner block, from
                    // wherever it arises, reaches the outer catch that counts retries.
                    DBExceptionHandler.translateSqlException(e);
                } catch (RuntimeException rte) {
                    DBExceptionHandler.translateException(rte);
                }
            } catch (PersistenceOperationNotExecutedException peonee) {
                // Post-increment: with a limit of 10, failures 1 to 10 lead to another pass and
                // the 11th is rethrown.
                if (count++ < maxNoOfRetries) {
                    PersistenceManager.mLogger.finest("Executing raw JDBC insert" + count
                            + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                // Auto-commit is restored before the connection goes back to the shared pool, so
                // the next borrower gets the usual mode.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (con != null) {
                        con.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    PersistenceManager.mLogger.finest("Failed cleanup attempt");
                    DBExceptionHandler.translateSqlException(e);
                } finally {
                    // Placed in an inner finally so the connection is released and the manager
                    // closed even when closing the statement fails.
                    if (jdbcAccess != null) {
                        serverPool.releaseConnection(jdbcAccess);
                    }
                    if (em != null) {
                        em.close();
                    }
                }
            }

            // A random pause spreads out retries from competing threads.
            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (count <= maxNoOfRetries);

        return newId;
    }

    /**
     * This method executes a raw JDBC statement and does the optimistic locking check on the
     * object. The obj-id and the version of the object, and the raw jdbc sql string are the input
     * parameters. If the object state changed then an optimistic locking exception is generated
     * (PersistenceOLException). Returns -1.
     */
    public static long executeRawJDBCUpdate(String sql, String id, long version) {
        int count = 0;
        int maxNoOfRetries =
                PersistenceManager.getMaxNoOfDbOperationRetries(PersistenceManager.IS_WRITE_OP);

        // num keeps the value -1, which is what both return statements return.
        long num = -1;

        do {
            PreparedStatement olStmt = null;
            Statement stmt = null;
            EntityManager em = null;
            ConnectionPool serverPool = null;
            Accessor jdbcAccess = null;
            Connection con = null;

            try {
                try {
                    em = ((EntityManagerProxy) getEntityManager()).getWrappedInstance();
                    serverPool =
                            (JpaHelper.getEntityManager(em)).getServerSession()
                                    .getDefaultConnectionPool();
                    jdbcAccess = serverPool.acquireConnection();
                    con = jdbcAccess.getConnection();

                    // The optimistic-lock statement comes from PersistentJob and is bound with the
                    // numeric id first and the expected version second; a non-numeric id throws
                    // NumberFormatException, which the RuntimeException catch passes to the
                    // translator.
                    olStmt = con.prepareStatement(PersistentJob.getPreparedOLEStmt());
                    olStmt.setLong(1, Long.parseLong(id));
                    olStmt.setLong(2, version);

                    stmt = con.createStatement();
                    // Auto-commit is turned off before either statement runs, so the lock check
                    // and the raw update commit as one unit.
                    con.setAutoCommit(false);

                    // Zero rows from the lock statement means the row no longer matches the given
                    // id and version, so PersistenceOLException is thrown; retry() catches it and
                    // runs the action again.
                    if (olStmt.executeUpdate() == 0) {
                        throw new PersistenceOLException("Optimistic Lock Exception");
                    }
                    // The caller's SQL runs only after the version check has passed.
                    int res = stmt.executeUpdate(sql);
                    con.commit();

                    if (res != 0) {
                        return num;
                    } else {
                        throw new PersistenceException(PersistenceManager.ERROR_NO_ROW_UPDATE);
                    }
                } catch (SQLException e) {
                    DBExceptionHandler.translateSqlException(e);
                } catch (RuntimeException rte) {
                    DBExceptionHandler.translateException(rte);
                }
            } catch (PersistenceOperationNotExecutedException peonee) {
                // Post-increment: with a limit of 10, failures 1 to 10 lead to another pass and
                // the 11th is rethrown.
                if (count++ < maxNoOfRetries) {
                    PersistenceManager.mLogger.finest("Executing raw JDBC update" + count
                            + ". attempt failed. Database operation could not be "
                            + "executed either due to a transaction wait timeout "
                            + "or a broken database connection. Trying again...");
                } else {
                    throw peonee;
                }
            } finally {
                try {
                    if (olStmt != null) {
                        olStmt.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (con != null) {
                        // Uncommitted work is discarded before auto-commit is restored.
                        if (!con.getAutoCommit()) {
                            con.rollback();
                        }
                        con.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    PersistenceManager.mLogger.finest("Failed cleanup attempt");
                    DBExceptionHandler.translateSqlException(e);
                } finally {
                    // Runs in an inner finally so the pooled connection is returned and the
                    // manager closed even if the cleanup above throws.
                    if (jdbcAccess != null) {
                        serverPool.releaseConnection(jdbcAccess);
                    }
                    if (em != null) {
                        em.close();
                    }
                }
            }

            // A random pause spreads out retries from competing threads.
            PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);

        } while (count <= maxNoOfRetries);

        return num;
    }

    /**
     * Helper method to retrieve the desktop statistics. Executes a named Native query.
     *
     * @param namedQuery, query to load the statistics, must be a valid query
     * @param smfpackage, must not be null or empty
     * @return map containing key to retrieve the single statistics data entities
     */
    static HashMap<String, Long> executeDesktopStatisticsQuery(final String namedQuery,
            final String smfpackage) {

        boolean repeat = false;
        int count = 0;
        int maxNoOfRetries = getMaxNoOfDbOperationRetries(IS_READ_OP);

        assert namedQuery != null && smfpackage != null && smfpackage.length() > 0 : "Invalid parameter";

        HashMap<String, Long> result = new HashMap<String, Long>();
        // One manager serves every attempt and is closed in the outer finally.
        EntityManager em = getEntityManager();

        try {

            do {
                repeat = false;
                try {
                    Query query = em.createNamedQuery(namedQuery);
                    // The same package value is bound to all three positional parameters of the
                    // named query.
                    query.setParameter(1, smfpackage);
                    query.setParameter(2, smfpackage);
                    query.setParameter(3, smfpackage);

                    // Each row is an array of three counts; with several rows the later one
                    // overwrites the keys, and with no rows the map stays empty.
                    for (Object queryResult : query.getResultList()) {
                        Object[] nextResult = (Object[]) queryResult;

                        result.put("numberOfDesktops", (Long) nextResult[0]);
                        result.put("numberOfAvailableDesktops", (Long) nextResult[1]);
                        result.put("numberOfAssignedDesktops", (Long) nextResult[2]);
                    }

                    return result;
                } catch (PersistenceOperationNotExecutedException peonee) {
                    if (count++ < maxNoOfRetries) {
                        repeat = true;
                        PersistenceManager.mLogger.finest("getDesktopStatistics() " + count
                                + ". attempt failed. Database operation could not be "
                                + "executed either due to a transaction wait timeout "
                                + "or a broken database connection. Trying again...");
                    } else {
                        throw peonee;
                    }
                } catch (NoResultException nre) {
                    // NoResultException also yields the empty map instead of an error.
                    return result; // empty result set
                }

                PersistenceManager.randomWait(MAX_WAIT_BETWEEN_RETRIES);
            } while (repeat && count <= maxNoOfRetries);
        } finally {
            em.close();
        }

        return result;
    }

    /**
     * A small wait between retries is used to prevent deadlock scenarios.
     *
     * @param max, maximum amount of time to wait
     */
    public static void randomWait(int max) {

        // nextInt(max) yields 0 to max - 1 milliseconds, and max must be positive or nextInt
        // throws IllegalArgumentException.
        int wait = PersistenceManager.RANDOM_SINGLETON.nextInt(max);

        try {
            // sleep is static, so it pauses the current thread; an interruption ends the wait
            // early and is only logged.
            Thread.currentThread().sleep(wait);
        } catch (InterruptedException e) {
            PersistenceManager.mLogger.finest("wait interrupted");
        }
    }

    /**
     * Called to enable retrying of persistence operations after optimistic locking failures.
     *
     * @param rObj, object to call later to prevent deadlock
     * @param errKey, optional error reason
     * @param syncObj, optional object to synchronize on
     * @throws ServiceException
     */
    public static void retry(final PersistenceRetryLogic rObj, String errKey, Object syncObj)
            throws ServiceException {
        assert rObj != null : "Parameter 'rObj' must not be null.";

        if (errKey == null) {
            // Without a key, failures are logged and reported under "error_internal".
            errKey = "error_internal";
        }

        if (syncObj == null) {
            // Only callers that pass the same syncObj are serialized; a fresh object is private to
            // this call, so it excludes no other thread.
            syncObj = new Object();
        }


        // Runs from 0 through RETRY_COUNT inclusive, which gives 6 attempts.
        for (int i = 0; i <= RETRY_COUNT; i++) {
            try {
                if (i != 0) {
                    // The first attempt starts at once; later ones wait 0 to 9 ms first.
                    randomWait(SLEEP_INTERVAL);
                }

                synchronized (syncObj) {

                    if (i != 0) {
                        // On a repeat attempt the caller reloads its state before running the
                        // action again, so the action works from current data.
                        rObj.refresh();
                    }

                    rObj.doAction();

                }

                // Success ends the loop, so no further attempts run.
                break;
            } catch (PersistenceOLException povlExc) {
                // Only a failure on the last attempt is logged as severe and raised as a
                // ServiceException; earlier failures loop again.
                if (i == RETRY_COUNT) {
                    mLogger.log(Level.SEVERE, errKey, povlExc);
                    throw new ServiceException(errKey, povlExc);
                }
                mLogger.finest(errKey + " Trying again ...");
            } catch (NullPointerException npe) {
                // A NullPointerException from the action is treated as a deleted object and ends
                // the retries at once with a ServiceException.
                mLogger.finest(errKey + " Object was probably deleted by another thread.");
                throw new ServiceException(errKey, npe);
            }
        }
    }

    public static void retry(final PersistenceRetryLogic rObj, String errMsg)
            throws ServiceException {
        // Delegates with no sync object, so a fresh private lock is used.
        retry(rObj, errMsg, null);
    }
}
