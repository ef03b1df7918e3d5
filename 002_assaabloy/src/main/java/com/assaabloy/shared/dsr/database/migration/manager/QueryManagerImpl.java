/*
 * Builds the SQL text used by the migration manager: version reads and updates, table listing,
 * deleting, dropping, column-limited SELECT and INSERT, and trigger switching. Each method
 * concatenates its arguments into a string and runs no SQL itself. Table and column names for the
 * version queries come from the module's NamingStratergy, while the other methods use the table
 * names they are given as they are.
 */
package com.assaabloy.shared.dsr.database.migration.manager;

import com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager;
import com.assaabloy.shared.dsr.database.migration.manager.api.Database;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.database.migration.manager.api.NamingStratergy;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * The Class QueryManagerImpl.
 */
public class QueryManagerImpl implements DataMigrationQueryManager {

    /*
     * (non-Javadoc)
     * @see com.assaabloy.shared.dsr.database.migration.manager.api.
     * DataMigrationQueryManager#getQueryToFetchTableData(java.lang.String)
     */
    @Override
    public String getQueryToFetchTableData(String tableName) {
        // Selects every column of the named table, for example SELECT * FROM t.
        StringBuilder query = new StringBuilder("SELECT * FROM ").append(tableName);
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToRetriveDatabaseVersion
     * (com.assaabloy.shared.dsr.database.migration.manager.api.Module)
     */
    @Override
    public String getQueryToRetriveDatabaseVersion(Module module) {
        NamingStratergy stratergy = module.getNamingStratergy();
        // The version table and its columns are named through the module's strategy, so each
        // module reads its own version table.
        StringBuilder query = new StringBuilder("SELECT ").append(stratergy.getColumnName("version"));
        query.append(" FROM ").append(stratergy.getTableName("database_version")).append(" WHERE ");
        // The module name is quoted as a SQL string literal in the filter.
        query.append(stratergy.getColumnName("module")).append(" = '").append(module.getName()).append("'");
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToUpdateDatabaseVersion
     * (com.assaabloy.shared.dsr.database.migration.manager.api.Module,
     * com.assaabloy.shared.dsr.hibernate.Version, java.lang.String)
     */
    @Override
    public String getQueryToUpdateDatabaseVersion(Module module, Version version, String id) {
        NamingStratergy stratergy = module.getNamingStratergy();
        StringBuilder query = new StringBuilder("UPDATE ").append(stratergy.getTableName("database_version"));
        // The version number goes in unquoted as a numeric literal.
        query.append(" SET ").append(stratergy.getColumnName("version")).append(" = ").append(version.getVersion());
        // This update filters on the id column, matching the module/dialect id built by the
        // manager, while the read above filters on the module column.
        query.append(" WHERE ").append(stratergy.getColumnName("id")).append(" = '").append(id).append("'");
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToListingTables
     * (com.assaabloy.shared.dsr.database.migration.manager.api.Database,
     * com.assaabloy.shared.dsr.database.migration.manager.api.Module)
     */
    @Override
    public String getQueryToListingTables(Database database, Module module) {
        NamingStratergy stratergy = module.getNamingStratergy();
        StringBuilder query = new StringBuilder();
        // Both branches build the same query, so every database gets the information_schema
        // lookup.
        if (Database.POSTGRESQL.equals(database)) {
            query.append("SELECT table_name FROM information_schema.tables WHERE ");
            // Matches every table whose name starts with the module's table prefix, using a
            // trailing LIKE wildcard.
            query.append("table_name like '").append(stratergy.getTablePrefix()).append("%'");
        } else {
            query.append("SELECT table_name FROM information_schema.tables WHERE ");
            query.append("table_name like '").append(stratergy.getTablePrefix()).append("%'");
        }
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToDropTableForPostgre(java.lang.String)
     */
    @Override
    public String getQueryToDropTableForPostgre(String tableName) {
        // CASCADE makes PostgreSQL also drop objects that depend on the table, such as foreign
        // keys from other tables.
        StringBuilder query = new StringBuilder("DROP TABLE ").append(tableName).append(" CASCADE");
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToTruncateTable(java.lang.String)
     */
    @Override
    public String getQueryToTruncateTable(String tableName) {
        // Empties the table with a row DELETE, not a TRUNCATE statement.
        StringBuilder query = new StringBuilder("DELETE FROM ").append(tableName);
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToSelect(java.lang.String, java.util.List)
     */
    @Override
    public String getQueryToSelect(String tableName, List<String> columnNames) {
        // Spring joins the names with a bare comma, so columns a and b on table t give SELECT a,b
        // FROM t.
        StringBuilder query = new StringBuilder("SELECT ").append(StringUtils.collectionToCommaDelimitedString(columnNames))
                .append(" FROM ").append(tableName);
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager
     * #getQueryToInsert(java.lang.String, java.util.List)
     */
    @Override
    public String getQueryToInsert(String tableName, List<String> columnNames) {
        // For table t and columns a and b this yields INSERT INTO t(a,b) VALUES(?, ?), with one
        // placeholder per column in the same order.
        StringBuilder query = new StringBuilder("INSERT INTO ").append(tableName).append("(")
                .append(StringUtils.collectionToCommaDelimitedString(columnNames)).append(")").append(" VALUES(")
                .append(getColumnValueaceHolder(columnNames.size())).append(")");
        return query.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.assaabloy.shared.dsr.database.migration.manager.api.
     * DataMigrationQueryManager
     * #getQueryToDisableTriggersForPostgres(java.lang.String)
     */
    @Override
    public String getQueryToDisableTriggersForPostgres(String tableName) {
        // Switches off all triggers on the table, including PostgreSQL's internal ones.
        return "ALTER TABLE " + tableName + " DISABLE TRIGGER ALL";
    }

    /*
     * (non-Javadoc)
     * @see com.assaabloy.shared.dsr.database.migration.manager.api.
     * DataMigrationQueryManager
     * #getQueryToEnableTriggersForPostgres(java.lang.String)
     */
    @Override
    public String getQueryToEnableTriggersForPostgres(String tableName) {
        // Reverses the disable statement, switching all of the table's triggers back on.
        return "ALTER TABLE " + tableName + " ENABLE TRIGGER ALL";
    }

    /**
     * <get column value place holder>.
     * 
     * @param count
     *            the count
     * @return the string
     */
    private String getColumnValueaceHolder(final int count) {

        StringBuilder values = new StringBuilder();
        // Produces count question marks joined by a comma and a space; a count of 3 gives ?, ?, ?
        // and a count of 0 gives an empty string.
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                values.append(", ");
            }
            values.append("?");
        }
        return values.toString();
    }
}
