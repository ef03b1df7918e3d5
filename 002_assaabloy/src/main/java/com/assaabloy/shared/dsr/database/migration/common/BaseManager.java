/*
 * Abstract base for migration managers that run SQL over a JDBC Connection supplied by the caller.
 * Each helper creates its own Statement and ResultSet and closes them in a finally block with the
 * close helpers inherited from Spring's JdbcUtils. Every SQLException, IOException or
 * ClassNotFoundException is rethrown as the unchecked BaseManagerException. The connection itself
 * is never closed here, so it stays owned by the caller. getTableDetail relies on the
 * BaseQueryManager for the select that exposes a table's column layout.
 */
package com.assaabloy.shared.dsr.database.migration.common;

import com.assaabloy.shared.dsr.database.migration.common.api.BaseQueryManager;
import com.assaabloy.shared.dsr.database.migration.common.api.Column;
import com.assaabloy.shared.dsr.database.migration.common.api.ResultSetExtractor;
import com.assaabloy.shared.dsr.database.migration.common.api.Table;
import com.assaabloy.shared.dsr.database.migration.common.api.exception.BaseManagerException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public abstract class BaseManager extends JdbcUtils {

    private static final Logger LOGGER = LogManager.getLogger(BaseManager.class);

    /**
     * Supplies the per-table select used by getTableDetail, which is its only use in this class.
     */
    private final BaseQueryManager queryManager;

    public BaseManager(final BaseQueryManager queryManager) {
        Assert.notNull("queryManager cann't be null");
        this.queryManager = queryManager;
    }

    /**
     * Runs a script resource one line at a time, logging each non-blank line and executing it as a
     * complete statement. A statement spread over several lines would therefore be sent in
     * fragments. Lines run in file order, and the first failure stops the rest, with earlier lines
     * already executed.
     */
    protected void executeFile(final Connection conn, final Resource file) {
        try {
            // Opened before the inner try, so the finally block closes it even when
            // createStatement fails. The platform default charset decodes the file.
            final BufferedReader inputStream = new BufferedReader(new InputStreamReader(file.getInputStream()));
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                String sql = null;
                while ((sql = inputStream.readLine()) != null) {
                    if (!sql.trim().isEmpty()) {
                        LOGGER.info(sql);
                        stmt.execute(sql);
                    }
                }
            } finally {
                closeStream(inputStream);
                closeStatement(stmt);
            }
        } catch (final IOException e) {
            throw new BaseManagerException("Error while executing file", e);
        } catch (final SQLException e) {
            throw new BaseManagerException("Error while executing file", e);
        }
    }

    protected int executeUpdate(final Connection conn, final String query) {
        try {
            final Statement stmt = conn.createStatement();
            try {
                // Returns the driver's count of affected rows.
                return stmt.executeUpdate(query);
            } finally {
                closeStatement(stmt);
            }
        } catch (final SQLException e) {
            throw new BaseManagerException("Error while executing query", e);
        }
    }

    protected void execute(final Connection conn, final String query) {
        try {
            final Statement stmt = conn.createStatement();
            try {
                stmt.execute(query);
            } finally {
                closeStatement(stmt);
            }
        } catch (final SQLException e) {
            throw new BaseManagerException("Error while executing query", e);
        }
    }

    /**
     * Returns the first column of the first row as an int. An empty result gives 0, and so does
     * SQL NULL because getInt maps NULL to 0, so neither can be told apart from a real zero.
     */
    protected int executeQueryForInt(final Connection conn, final String query) {
        int data = 0;
        try {
            final Statement stmt = conn.createStatement();
            ResultSet rs = null;
            try {
                rs = stmt.executeQuery(query);
                if (rs.next()) {
                    data = rs.getInt(1);
                }
            } finally {
                closeResultSet(rs);
                closeStatement(stmt);
            }
        } catch (final SQLException e) {
            throw new BaseManagerException("Error while executing query", e);
        }
        return data;
    }

    /**
     * Applies maxRows and fetchSize before running the query; under JDBC a maxRows of 0 means no
     * limit. The extractor must read everything it needs inside extractData, because the ResultSet
     * is closed right after it returns.
     */
    protected <T extends Object> T executeQuery(final Connection conn, final String query, final int fetchSize, final int maxRows,
            final ResultSetExtractor<T> resultSetExtractor) {
        T data = null;
        try {
            final Statement stmt = conn.createStatement();
            ResultSet rs = null;
            try {
                stmt.setMaxRows(maxRows);
                stmt.setFetchSize(fetchSize);
                rs = stmt.executeQuery(query);
                data = resultSetExtractor.extractData(rs);
            } finally {
                closeResultSet(rs);
                closeStatement(stmt);
            }
        } catch (final SQLException e) {
            throw new BaseManagerException("Error while executing query", e);
        }
        return data;
    }

    // Fetching table details
    protected Table getTableDetail(final Connection conn, final String tableName) {

        final Table table = new Table(tableName);

        try {

            // The statement is forward-only, read-only and limited to one row, because only the
            // result metadata is needed, not the data.
            final Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = null;
            try {
                stmt.setMaxRows(1);
                stmt.setFetchSize(1);
                rs = stmt.executeQuery(queryManager.getQueryToFetchTableData(tableName));
                ResultSetMetaData metaData = rs.getMetaData();
                metaData.getColumnTypeName(1);
                // Columns are added in result order, counted from 1 as JDBC requires. Each Java
                // type is loaded with Class.forName from the driver's column class name, so one
                // unloadable name fails the whole table with BaseManagerException.
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String javaType = metaData.getColumnClassName(i);
                    final String columnName = metaData.getColumnName(i);
                    // Every column is copied, the log entry ids too, so log data rows keep
                    // pointing at their entries.
                    table.addColumn(new Column(columnName, Class.forName(javaType)));

                }
            } finally {
                closeResultSet(rs);
                closeStatement(stmt);
            }
        } catch (SQLException e) {
            throw new BaseManagerException("Error while fetching table detail", e);
        } catch (ClassNotFoundException e) {
            throw new BaseManagerException("Error while fetching table detail", e);
        }

        return table;
    }

    /**
     * Close failures are only logged at debug level, so they never replace the exception that led
     * into a finally block.
     */
    protected void closeStream(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LOGGER.debug("Error while closing file stream");
            }
        }
    }

}
