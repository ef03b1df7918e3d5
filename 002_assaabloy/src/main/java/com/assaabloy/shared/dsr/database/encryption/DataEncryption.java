/*
 * Command-line tool that brings the storage and sargent modules up to the newest schema version
 * and re-encrypts selected columns with a salted encryptor. main reads the JDBC URL and optional
 * credentials, loads a driver, checks that a connection opens, then builds the manager and runs
 * execute. execute reads both module versions before upgrading, because the encryption step
 * depends on the storage version found at the start. Every outcome ends in System.exit with an
 * ExitCode value, so main never returns normally.
 */
package com.assaabloy.shared.dsr.database.encryption;

import com.assaabloy.shared.dsr.database.AbstractDatabaseUtil;
import com.assaabloy.shared.dsr.database.encryption.manager.DataEncryptionManagerImpl;
import com.assaabloy.shared.dsr.database.encryption.manager.api.DataEncryptionManager;
import com.assaabloy.shared.dsr.database.migration.DataMigration;
import com.assaabloy.shared.dsr.database.migration.ExitCode;
import com.assaabloy.shared.dsr.database.migration.connection.ConnectionDetail;
import com.assaabloy.shared.dsr.database.migration.connection.ConnectionProviderImpl;
import com.assaabloy.shared.dsr.database.migration.connection.api.ConnectionProvider;
import com.assaabloy.shared.dsr.database.migration.connection.api.exception.ConnectionException;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

public class DataEncryption extends AbstractDatabaseUtil {

  private static final Logger LOGGER = LogManager.getLogger(DataMigration.class);

  private final DataEncryptionManager manager;

  private final ConnectionProvider connectionProvider;

  /**
   * Both collaborators are required; Assert.notNull throws IllegalArgumentException on null.
   */
  public DataEncryption(DataEncryptionManager manager,
                        final ConnectionProvider connectionProvider) {
    Assert.notNull(manager);
    Assert.notNull(connectionProvider);
    this.manager = manager;
    this.connectionProvider = connectionProvider;
  }

  /**
   * args[0] is the JDBC URL and is required: with no arguments, the index error falls to the
   * generic Exception handler and exits with INTERNAL_ERROR. User and password stay empty strings
   * when only one or two arguments are given.
   */
  public static void main(String[] args) {

    try {

      String serverJdbcUrl = args[0];
      String serverDBUser = "";
      String serverDBPassword = "";

      if (args.length > 1) {
        serverDBUser = args[1];
      }
      if (args.length > 2) {
        serverDBPassword = args[2];
      }

      // The driver must be registered before ConnectionProviderImpl opens connections, so this
      // comes before any connection step.
      loadDatabaseDriver(serverJdbcUrl);

      System.out.println();
      System.out.println("*****************************************************************************");
      System.out.println("********************** DSR Data Encryption Utility **************************");
      System.out.println("*****************************************************************************");
      System.out.println();
      System.out.println("*********** Running database encryption utility ***********");

      ConnectionDetail sqlConnectionDetail = new ConnectionDetail(serverJdbcUrl, serverDBUser, serverDBPassword);
      ConnectionProvider connectionProvider = new ConnectionProviderImpl();

      System.out.println();
      System.out.println("*********** Verifying database connection ***********");
      // A throwaway connection catches bad credentials early and exits with INVALID_INPUT before
      // the manager is built or any schema is touched.
      verifyConnection(sqlConnectionDetail, connectionProvider);

      final DataEncryptionManager dataEncryptionManager =
          new DataEncryptionManagerImpl();

      final DataEncryption dataEncryption = new DataEncryption(dataEncryptionManager, connectionProvider);
      dataEncryption.execute(sqlConnectionDetail);

      System.out.println();
      System.out.println("*********** Database columns successfully encrypted ***********");

      System.exit(ExitCode.SUCCESS.getValue());

    } catch (ClassNotFoundException e) {
      System.out.println();
      System.out.print("Unable to load database driver serverJdbcUrl : " + args[0]);
      System.out.println(e.getMessage());
      LOGGER.error("Unable to load database driver serverJdbcUrl : ", e);
      System.exit(ExitCode.INTERNAL_ERROR.getValue());
    } catch (ConnectionException e) {
      System.out.println();
      // Prints the user argument only when one was given, so a missing args[1] cannot raise a
      // second exception inside the handler.
      System.out.print("Verify Connection/Database Credentials : " + (args.length > 1 ? args[1] : ""));
      System.out.println(e.getMessage());
      LOGGER.error("Verify Connection/Database Credentials", e);
      System.exit(ExitCode.INVALID_INPUT.getValue());
    } catch (SQLException e) {
      System.out.println();
      System.out.println("Internal Error");
      e.printStackTrace();
      LOGGER.error("Internal Error", e);
      System.exit(ExitCode.INTERNAL_ERROR.getValue());
    } catch (Exception e) {
      System.out.println();
      System.out.println("Internal Error");
      e.printStackTrace();
      LOGGER.error("Internal Error", e);
      System.exit(ExitCode.INTERNAL_ERROR.getValue());
    }
  }

  /**
   * Does the upgrades and the encryption on one connection and commits once at the end. An
   * exception anywhere skips the commit, and the finally block still closes the connection.
   */
  private void execute(final ConnectionDetail sqlConnectionDetail) throws ConnectionException, SQLException {

    Connection connection = null;
    try {
      connection = connectionProvider.getConnection(sqlConnectionDetail);
      // With auto-commit off, changes made on this connection stay uncommitted until the single
      // commit below.
      connection.setAutoCommit(false);

      System.out.println();
      System.out.println("*********** Getting database module version ***********");
      // These pre-upgrade versions are kept on purpose: the checks below use them, not the version
      // reached after upgradeModule.
      Version storageVersion = manager.getModuleVersion(connection, Module.STORAGE);
      Version sargentVersion = manager.getModuleVersion(connection, Module.SARGENT);

      System.out.println();
      System.out.println("Current storage module version :: " + storageVersion.getVersion());
      System.out.println("Current sargent module version :: " + sargentVersion.getVersion());

      // True only when storage starts at exactly NINE. The manager then decrypts existing non-null
      // values with the non-salted encryptor before encrypting them again with salt.
      boolean isAlreadyEncrypted = (Version.NINE.getVersion() == storageVersion.getVersion());

      System.out.println();
      System.out.println("*********** Checking if old encryption exists ***********");
      System.out.println("Old encryption exists :: " + isAlreadyEncrypted);

      System.out.println();
      System.out.println("*********** Executing upgrade scripts ***********");
      // Both modules are upgraded from their own current version to Version.getMaxVersion(),
      // storage first.
      manager.upgradeModule(connection, Module.STORAGE, storageVersion, Version.getMaxVersion(), true);
      manager.upgradeModule(connection, Module.SARGENT, sargentVersion, Version.getMaxVersion(), true);

      System.out.println();
      System.out.println("Upgraded database to version :: " + Version.getMaxVersion());

      // The check uses the storage version read before the upgrade. Starting at NINE, columns are
      // decrypted and then salted. Starting below NINE, plain values are salted directly. Starting
      // at TEN or later, only the upgrades run.
      if (storageVersion.getVersion() < Version.TEN.getVersion()) {
        System.out.println();
        System.out.println("*********** Executing database column encryption ***********");
        manager.encryptColumnsWithSalt(connection, isAlreadyEncrypted);
        System.out.println();
        System.out.println("*********** Completed database column encryption ***********");
      }

      connection.commit();

    } finally {
      JdbcUtils.closeConnection(connection);
    }
  }

  private static void loadDatabaseDriver(String serverJdbcUrl) throws ClassNotFoundException {
    String databaseDriver = "org.postgresql.Driver";
    if (serverJdbcUrl.toLowerCase().contains("sqlserver")) {
      databaseDriver = "net.sourceforge.jtds.jdbc.Driver";
    }
    Class.forName(databaseDriver);
  }

}
