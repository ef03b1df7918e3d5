/*
 * Command-line tool that copies DSR data from the SQL Server connection given first to the
 * PostgreSQL connection given second. main reads six positional arguments into two
 * ConnectionDetail objects, checks both connections and then hands them to execute. execute opens
 * both connections and reads the STORAGE and SARGENT module versions from each. It then upgrades
 * the destination's modules to the source's versions and only after that copies table data,
 * closing both connections at the end. main turns each kind of failure into a console message, a
 * log entry and an exit code from ExitCode.
 */
package com.assaabloy.shared.dsr.database.migration;

import com.assaabloy.shared.dsr.database.AbstractDatabaseUtil;
import com.assaabloy.shared.dsr.database.migration.connection.ConnectionDetail;
import com.assaabloy.shared.dsr.database.migration.connection.ConnectionProviderImpl;
import com.assaabloy.shared.dsr.database.migration.connection.api.ConnectionProvider;
import com.assaabloy.shared.dsr.database.migration.connection.api.exception.ConnectionException;
import com.assaabloy.shared.dsr.database.migration.exception.DataMigrationNotSupported;
import com.assaabloy.shared.dsr.database.migration.exception.InvalidValueException;
import com.assaabloy.shared.dsr.database.migration.manager.DataMigrationManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.QueryManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager;
import com.assaabloy.shared.dsr.database.migration.manager.api.Database;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.database.migration.util.DataMigrationUtil;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public class DataMigration extends AbstractDatabaseUtil {

    private static final Logger logger = LogManager.getLogger(DataMigration.class);
    
    /**
     * Runs the version queries, module upgrades, trigger switching and table copies; the
     * constructor rejects null.
     */
    private final DataMigrationManager manager;
    /**
     * Opens the JDBC connections, which execute closes itself.
     */
    private final ConnectionProvider connectionProvider;

    /**
     * @param args mssql_jdbc_url mssql_db_user mssql_db_password postgres_jdbc_url postgres_db_user
     *             postgres_db_password
     */
    public static void main(String[] args) {

        // Every path ends in System.exit, so the process status reflects the outcome. An argument
        // array with fewer than six entries throws ArrayIndexOutOfBoundsException, which falls to
        // the last catch and exits with INTERNAL_ERROR.
        try {

            // Loading the jTDS and PostgreSQL driver classes up front makes a missing driver fail
            // here with ClassNotFoundException, which also ends as INTERNAL_ERROR.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Class.forName("org.postgresql.Driver");

            System.out.println();
            System.out.println("*****************************************************************************");
            System.out.println("**********************DSR Data Miration Utility******************************");
            System.out.println("*****************************************************************************");
            System.out.println();
            System.out.println("Running Database migration utility ::");

            // Reading input values
            final String sqlServerJdbcUrl = DataMigrationUtil.getValue(args[0], "jdbc:jtds:sqlserver://localhost/DSR;instance=sqlexpress;sendStringParametersAsUnicode=false;",
                                                     String.class, true);
            final String sqlServerDBUser = DataMigrationUtil.getValue(args[1], null, String.class, false);
            final String sqlServerDBPassword = DataMigrationUtil.getValue(args[2], null, String.class, false);

            System.out.println();
            System.out.println("Please Enter Postgres Server Details : ");

            final String postgresJdbcUrl = DataMigrationUtil.getValue(args[3], "jdbc:postgresql://localhost:5432/DSR", String.class, true);
            final String postgreDBUser = DataMigrationUtil.getValue(args[4], "postgres", String.class, true);
            final String postgreDBPassword = DataMigrationUtil.getValue(args[5], null, String.class, true);

            // Creating connection detail
            final ConnectionDetail mssqlConnectionDetail = new ConnectionDetail(sqlServerJdbcUrl, sqlServerDBUser, sqlServerDBPassword);
            final ConnectionDetail postgreConnectionDetail = new ConnectionDetail(postgresJdbcUrl, postgreDBUser, postgreDBPassword);

            // Verifying connection
            final ConnectionProvider connectionProvider = new ConnectionProviderImpl();
            // Both details are checked here, before any module upgrade or table copy starts on the
            // destination.
            verifyConnection(mssqlConnectionDetail, connectionProvider);
            verifyConnection(postgreConnectionDetail, connectionProvider);

            // This one manager instance is used by every step of execute.
            final DataMigrationManager manager = new DataMigrationManagerImpl(new QueryManagerImpl());

            // Running migration script
            DataMigration dataMigration = new DataMigration(manager, connectionProvider);
            // The source is the SQL Server detail and the destination is the PostgreSQL one.
            // Swapping them would upgrade and fill the SQL Server side instead.
            dataMigration.execute(mssqlConnectionDetail, postgreConnectionDetail);

            System.out.println();
            System.out.println("Database Successfully Migrated");
            // Reached only when execute returned without throwing, so the status is 0.
            System.exit(ExitCode.SUCCESS.getValue());

        } catch (InvalidValueException e) {

            System.out.println();
            System.out.print("Invalid input : ");
            System.out.println(e.getMessage());

            logger.error(e.getMessage());
            System.exit(ExitCode.INVALID_INPUT.getValue());

        } catch (DataMigrationNotSupported e) {

            System.out.println();
            System.out.println(e.getMessage());

            logger.error(e.getMessage());
            System.exit(ExitCode.MIGRATION_NOT_SUPPORTED.getValue());

        } catch (ConnectionException e) {

            System.out.println();
            System.out.print("Verify Connection/Database Credentials : ");
            System.out.println(e.getMessage());

            logger.error("Verify Connection/Database Credentials", e);
            // A connection problem shares exit code 1 with invalid input, so a caller cannot tell
            // the two apart by status alone.
            System.exit(ExitCode.INVALID_INPUT.getValue());

        } catch (SQLException e) {

            System.out.println();
            System.out.println("Internal Error");
            e.printStackTrace();

            logger.error("Internal Error", e);
            System.exit(ExitCode.INTERNAL_ERROR.getValue());

        } catch (Exception e) {

            System.out.println();
            System.out.println("Internal Error");
            e.printStackTrace();

            logger.error("Internal Error", e);
            System.exit(ExitCode.INTERNAL_ERROR.getValue());
        }
    }

    public DataMigration(final DataMigrationManager manager, final ConnectionProvider connectionProvider) {
        // Spring's Assert.notNull throws IllegalArgumentException on null, so a DataMigration is
        // never built without both collaborators.
        Assert.notNull(manager);
        Assert.notNull(connectionProvider);
        this.manager = manager;
        this.connectionProvider = connectionProvider;
    }

    public void execute(final ConnectionDetail srcDatabaseDetail, final ConnectionDetail dstDatabaseDetail) throws ConnectionException,
        DataMigrationNotSupported, SQLException {
        // Declared outside the try so the finally block can close whatever was opened. If opening
        // the destination fails, the source connection is still closed because it was already
        // assigned.
        Connection srcConnection = null;
        Connection dstConnection = null;
        try {
            System.out.println();
            System.out.println("Opening Database Connections");
            srcConnection = connectionProvider.getConnection(srcDatabaseDetail);
            dstConnection = connectionProvider.getConnection(dstDatabaseDetail);
            System.out.println("Connections Opened Successfully");

            // In this class the Database values are used only to build display text.
            Database srcdatabase = manager.getDatabaseInformation(srcConnection);
            Database dstdatabase = manager.getDatabaseInformation(dstConnection);

            // Fetch Storage and Sargent module versions from source database
            System.out.println();
            System.out.printf("Reading %s Database Module Version", getDisplayInformation(srcdatabase, srcDatabaseDetail));
            System.out.println();

            // The source versions become the upgrade targets, while the destination versions are
            // only printed. For example, whatever STORAGE version the source reports is the
            // version the destination's STORAGE module is upgraded to, starting from ZERO.
            Version srcStorageVersion = manager.getModuleVersion(srcConnection, Module.STORAGE);
            Version srcSargentVersion = manager.getModuleVersion(srcConnection, Module.SARGENT);

            System.out.printf("%s : %s", Module.STORAGE, srcStorageVersion);
            System.out.println();

            System.out.printf("%s : %s", Module.SARGENT, srcSargentVersion);
            System.out.println();

            // Fetch Storage and Sargent module versions from destination database
            System.out.println();
            System.out.printf("Reading %s Database Module Version", getDisplayInformation(dstdatabase, dstDatabaseDetail));
            System.out.println();

            Version dstStorageVersion = manager.getModuleVersion(dstConnection, Module.STORAGE);
            Version dstSargentVersion = manager.getModuleVersion(dstConnection, Module.SARGENT);

            System.out.printf("%s : %s", Module.STORAGE, dstStorageVersion);
            System.out.println();

            System.out.printf("%s : %s", Module.SARGENT, dstSargentVersion);
            System.out.println();

            // Upgrade database server modules
            upgradeDatabaseServerModules(dstConnection, dstdatabase, dstDatabaseDetail, srcStorageVersion, srcSargentVersion);

            // Migrate data
            migrateData(srcConnection, dstConnection);

        } finally {
            // Spring's closeConnection ignores a null connection and does not rethrow close
            // errors, so the second close still runs.
            JdbcUtils.closeConnection(srcConnection);
            JdbcUtils.closeConnection(dstConnection);
        }
    }

    /**
     * Upgrades STORAGE and then SARGENT on the given connection. Each is moved from Version.ZERO
     * to the version read from the source, without considering the destination's current versions.
     * The mssql parameter names reflect that main passes the SQL Server side as the source.
     */
    private void upgradeDatabaseServerModules(final Connection connection, final Database database,
                                              final ConnectionDetail connectionDetail, final Version mssqlStorageVersion,
                                              final Version mssqlSargentVersion) {

        System.out.println();
        System.out.printf("Upgrading Database : %s", getDisplayInformation(database, connectionDetail));
        System.out.println();
        manager.upgradeModule(connection, Module.STORAGE, Version.ZERO, mssqlStorageVersion, false);
        manager.upgradeModule(connection, Module.SARGENT, Version.ZERO, mssqlSargentVersion, false);
    }

    /**
     * Re-enabling triggers is in a finally block, so an exception from copyTable does not leave
     * triggers disabled on the destination.
     */
    private void migrateData(final Connection srcConnection, final Connection dstConnection) throws SQLException {

        System.out.println();

        System.out.println("------------------------------------------------------");
        System.out.println("Disabling triggers on database");
        // This call sits before the try, so if disabling itself fails, the re-enable in the
        // finally block is not attempted.
        manager.disableTriggersForPostgresDB(dstConnection);
        try {
            System.out.println("------------------------------------------------------");

            System.out.println("Migrating Data");
            System.out.println("------------------------------------------------------");
            // Modules are handled in enum declaration order, and tables in the order
            // fetchTableNames returns them. This decides the order in which rows reach the
            // destination.
            for (Module module : Module.values()) {
                // The list comes from the destination with Database.POSTGRESQL fixed, so a source
                // table with no counterpart in the destination list is not copied.
                final List<String> tables = manager.fetchTableNames(dstConnection, Database.POSTGRESQL, module);

                for (String tableName : tables) {
                    System.out.print(tableName);
                    System.out.print(" : ");
                    // Any table whose name contains database_version is not copied, so its content
                    // stays as the upgrade step left it, yet it is still printed as Done.
                    if (!tableName.contains("database_version")) {
                        manager.copyTable(srcConnection, dstConnection, tableName);
                    }
                    System.out.println("Done");
                }
            }
            System.out.println("------------------------------------------------------");
        } finally {
            System.out.println("Again enabling triggers on database");
            manager.enableTriggersForPostgresDB(dstConnection);
        }

    }

}
