package com.sun.vda.service.persistence;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import com.sun.vda.service.util.TestConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Prepares the test environment for tests of all
 * the persistence objects.
 * 
 */
public class PersistenceTestPreparation {

    /**
     * The schema counts as present only with exactly this many tables. Any other count makes
     * prepareDatabase drop and rebuild the database.
     */
    private static final int DB_TABLE_COUNT = 21;
    private static final String DB_NAME = "vda";
    private static final char COMMENT_START_SIGN = '#';
    private static final String STATEMENT_END_SIGN = ";";
    /**
     * Both are regex patterns for replaceAll, with escaped parentheses. The name pattern requires
     * ")" right after VDADB, so it never matches the engine placeholder.
     */
    private static final String DB_NAME_PLACEHOLDER = "@\\(VDADB\\)";
    private static final String DB_ENGINE_PLACEHOLDER = "@\\(VDADB.ENGINE\\)";
    
    private Connection mConnection = null;
    private Statement mStatement = null;

    private File mSqlScript;
    
    private String SQL_STATE_BAD_SSL_PARAMS;
    
    /**
     * Creates an instance with an SQL script having the
     * path <code>schemaPath<code>
     * 
     * @param schemaPath path of the schema creation script
     * 
     * @throws SQLException
     * @throws IOException
     */
    public PersistenceTestPreparation(String schemaPath)
        throws SQLException, IOException {
        
        initialize(schemaPath);
    }

    /**
     * Creates an instance with path of the SQL script determined
     * by the VDA_SCHEMA_LOCATION field of the test properties.
     * 
     * @throws SQLException
     * @throws IOException
     */
    public PersistenceTestPreparation() throws SQLException, IOException {
    	
        initialize(null);
    }
    
    private void initialize(String schemaPath) throws SQLException {
    	
        if (schemaPath == null) {
            mSqlScript = new File(TestConfig.getConfigItem("VDA_SCHEMA_LOCATION"));
        } 
        else {
            mSqlScript = new File(schemaPath);
        }
        // If connecting fails, the error is only printed. mStatement stays null, and later calls
        // throw NullPointerException, which prepareDatabase does not catch.
        try {
            MysqlDataSource ds = new MysqlDataSource();
            ds.setServerName(TestConfig.getConfigItem("MYSQL_SERVER"));
            // A non-numeric port throws NumberFormatException, which is caught below.
            ds.setPort(Integer.parseInt(TestConfig.getConfigItem("MYSQL_SERVER_PORT")));
            ds.setUser(TestConfig.getConfigItem("MYSQL_USER"));
            ds.setPassword(TestConfig.getConfigItem("MYSQL_PASSWORD"));
            
            mConnection = ds.getConnection();
            mStatement = mConnection.createStatement();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareDatabase() {
    	
        try {
            // A missing database, or a wrong table count, rebuilds everything. Otherwise only rows
            // are deleted.
            if (!checkTables()) {
                // Creates the database if the tables of the database do not exist.
                createDatabase(DB_NAME);
                //Creates the tables.
                readSQLScript();    
                executeSQLScript();
            } else {
                // Empties the tables
                emptyTables();
            }
        } catch (SQLException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
				e.printStackTrace();
        		}
    	}

    /**
     * Creates the database with a specified name.
     * @param databaseName
     * @throws SQLException
     */
    private void createDatabase(String databaseName) throws SQLException {
    	
        // Drops the existing database together with all its data.
        mStatement.executeUpdate("DROP DATABASE IF EXISTS " +databaseName);
        mStatement.executeUpdate("CREATE DATABASE " + databaseName);
    }
    
    /**
     * Replaces placeholders in a string, 
     * for test database and engine type settings
     * from test properties file.
     * 
     * @param line
     * @return
     */
    private String substitutePlaceholders(String line) {
    	
        line = line.replaceAll(DB_NAME_PLACEHOLDER, 
            TestConfig.getConfigItem("VDA_DB_NAME"));
        // replaceAll treats "$" and "\" in config values as replacement syntax.
        line = line.replaceAll(DB_ENGINE_PLACEHOLDER, 
            TestConfig.getConfigItem("DB_ENGINE_TYPE"));
        return line;
    }

    /**
     * Reads the content of the SQL schema creation script,
     * adding its statements to a batch.
     */
    private void readSQLScript()throws IOException, SQLException {
    	
        BufferedReader br = new BufferedReader(new FileReader(mSqlScript));
        String line = null;
        boolean commentLine, statementEnds;
        int lineCount = 0;
        StringBuffer statement = new StringBuffer();
               
        // Lines are joined with no separator. A statement split across lines needs whitespace at
        // the break. Trailing text with no ";" at end of file is never batched.
        while ((line = br.readLine()) != null) {
            // Only a "#" in the first column marks a comment; indented comments are sent as SQL.
            commentLine = checkComment(line);
            if (commentLine) {
                continue;
            }
            line = substitutePlaceholders(line);
            statementEnds = checkStatementEnds(line);
            statement.append(line);
            // Any line containing ";" ends the statement, even inside a string literal. Text after
            // the ";" goes into the same batch entry.
            if (statementEnds) {
                mStatement.addBatch(statement.toString());
                statement.setLength(0);
            }
        }
    }

    /**
     * Checks if a line of text is a comment line (i.e. starts with a '#').
     * 
     * @param line
     * @return
     */
    private boolean checkComment(String line) {
    	
        if (line != null && line.length() > 0) {
        	
            return line.charAt(0) == COMMENT_START_SIGN;
        }
        return false;
    }

    private void executeSQLScript() throws IOException, SQLException {
    	
        // The whole script runs as one batch. A failing statement raises a BatchUpdateException,
        // which prepareDatabase prints.
        mStatement.executeBatch();
    }

    /**
     * Reports whether a SQL statement  ends  in the current line.
     * 
     * @param line
     * @return
     */
    private boolean checkStatementEnds(String line) {
    	
    	return (line.indexOf(STATEMENT_END_SIGN) != -1);
    }

    /**
     * Reports whether the tables of a database exist or not.
     *  
     * @return
     * @throws SQLException
     */
    private boolean checkTables() 
        throws SQLException {
    	
        boolean tablesExist = true;
        ResultSet rs = null;
        try {
            // Any error, such as a missing database, counts as tables not existing.
            rs = mStatement.executeQuery("SHOW TABLES FROM " + DB_NAME);
        } catch (SQLException exece) {
            return false;
        }
        // Moves to the last row so getRow() gives the table count. An empty result gives 0.
        rs.last();
        if (!(rs.getRow() == DB_TABLE_COUNT)) {
        	
        	tablesExist = false;
        }
        rs.close();
        return tablesExist;
    }

    /**
     * Removes all records from the tables of the database.
     * 
     * @throws SQLException
     */
    private void emptyTables() throws SQLException{
    	
        // Same database as DB_NAME.
        ResultSet rs = mStatement.executeQuery("SHOW TABLES FROM vda");
        
        while (rs.next()) {
            String tableName = null;
            tableName = rs.getString(1);
            if (!tableName.equals(PersistenceImpl.SEQUENCE_TABLE_NAME)) {
                String deleteStatement = "DELETE FROM " + DB_NAME + "." + tableName;
                if(tableName.equals("t_globalpreferences")) {
                    // The global preference row keyed 't_job_mutex' survives emptying.
                    deleteStatement = deleteStatement + " WHERE global_key != 't_job_mutex'";
                } 
                // Uses a new Statement because running another query on mStatement would close rs
                // during iteration.
                mConnection.createStatement().executeUpdate(deleteStatement);
            }
        }
        rs.close();
    }
    
    public static void main(String[] args) {
    	
        try {
            String location = null;
            if (args.length > 0) {
                location = args[0];
            }
            PersistenceTestPreparation c = new PersistenceTestPreparation(location);
            // After the drop, checkTables finds 0 tables, not 21, so prepareDatabase runs the
            // whole script.
            c.createDatabase(DB_NAME);
            c.prepareDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
