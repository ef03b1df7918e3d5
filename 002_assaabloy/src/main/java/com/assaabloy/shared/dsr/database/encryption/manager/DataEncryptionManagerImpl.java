/*
 * Re-encrypts table columns row by row and reuses the migration manager's version and upgrade
 * logic through inheritance. encryptColumnsWithSalt handles the usercredential metadata with the
 * storage naming strategy, then sargentuser with the sargent strategy. For each table,
 * EncryptDBMetaData supplies the select SQL, the update SQL and the column list, and the order of
 * that list sets the update's parameter positions. SQL failures become RuntimeExceptions. The
 * caller's connection is neither committed nor closed here.
 */
package com.assaabloy.shared.dsr.database.encryption.manager;

import com.assaabloy.shared.dsr.database.encryption.manager.api.DataEncryptionManager;
import com.assaabloy.shared.dsr.database.migration.DataMigration;
import com.assaabloy.shared.dsr.database.migration.manager.DataMigrationManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.QueryManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.database.migration.manager.api.NamingStratergy;
import com.assaabloy.shared.dsr.upgrade.ColumnMetaData;
import com.assaabloy.shared.dsr.upgrade.EncryptDBMetaData;
import com.assaabloy.stg.dsr.security.DSRDatabaseEncryption;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.PBEStringEncryptor;

public class DataEncryptionManagerImpl  extends DataMigrationManagerImpl implements DataEncryptionManager {


    private static final Logger LOGGER = LogManager.getLogger(DataMigration.class);

    /**
     * The parent manager is given its own QueryManagerImpl for the version and upgrade queries.
     */
    public DataEncryptionManagerImpl() {
        super(new QueryManagerImpl());
   }

   @Override
   public void encryptColumnsWithSalt(Connection connection, boolean isAlreadyEncrypted) {

      // Encrypt usercredential table
      encryptColumnWithSalt(connection, EncryptDBMetaData.usercredential, Module.STORAGE.getNamingStratergy(),
          isAlreadyEncrypted);
      // Runs after the usercredential table; if the first table throws, this one is never
      // processed.
      encryptColumnWithSalt(connection, EncryptDBMetaData.sargentuser, Module.SARGENT.getNamingStratergy(),
          isAlreadyEncrypted);

    }


    private void encryptColumnWithSalt(Connection connection, EncryptDBMetaData dbMetaData, NamingStratergy dsrNamingStrategy, boolean isAlreadyEncrypted) {
      Statement selectStatement = null;
      ResultSet rs = null;
      PreparedStatement updateStatement = null;
      try {
        selectStatement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_UPDATABLE);
        String selectSql = dbMetaData.getSelectSql(dsrNamingStrategy.getTablePrefix(),dsrNamingStrategy.getColumnPrefix());
        LOGGER.debug("Select sql generated is : " + selectSql);
        String updateSql = dbMetaData.getUpdateSql(dsrNamingStrategy.getTablePrefix(),dsrNamingStrategy.getColumnPrefix());
        LOGGER.debug("Update sql generated is : " + updateSql);
        updateStatement = connection.prepareStatement(updateSql);
        rs = selectStatement.executeQuery(selectSql);
        // The value columns must appear in the order of their placeholders in the update SQL,
        // followed by the identifier columns, because the indexes below are assigned in list
        // order.
        ColumnMetaData[] columnNames = dbMetaData.columnNames(dsrNamingStrategy.getColumnPrefix());
        PBEStringEncryptor oldEncryptor = DSRDatabaseEncryption.getNonSaltedStringEncryptor();
        PBEStringEncryptor saltedEncryptor = DSRDatabaseEncryption.getSaltedPBEStringEncryptor();
        // Example of the binding: columns [id (identifier), a, b] bind a to 1, b to 2 and id to 3.
        // A second identifier would bind as an int at 4. Identifiers after the second are read but
        // never bound.
        while (rs.next()) {
          List<String> identifierColNameList = new ArrayList<>();
          int idx = 0;
          for (ColumnMetaData colMetaData : columnNames) {
            if (colMetaData.isIdentifier()) {
              identifierColNameList.add(rs.getString(colMetaData.getColumnName()));
            } else {
              String colValue = rs.getString(colMetaData.getColumnName());
              // Null values stay null. Non-null values are decrypted first only for a database
              // already at NINE, then always encrypted with salt.
              if ((null != colValue) && isAlreadyEncrypted) {
                colValue = oldEncryptor.decrypt(colValue);
              }
              colValue = (null != colValue) ? saltedEncryptor.encrypt(colValue) : null;
              idx+=1;
              updateStatement.setString(idx, colValue);
            }
          }
          // A metadata set with no identifier column has no way to target the row, so the whole
          // run stops.
          if (0 == identifierColNameList.size()) {
            throw new RuntimeException("Unable to find the identifier column value. Cannot encrypt the DB fields.");
          }
          idx+=1;
          updateStatement.setString(idx, identifierColNameList.get(0));
          if (identifierColNameList.size() > 1) {
            idx+=1;
            // The second identifier is parsed as an int; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            updateStatement.setInt(idx, Integer.valueOf(identifierColNameList.get(1)));
          }
          updateStatement.executeUpdate();
        }
      } catch (SQLException e) {
        LOGGER.debug("Encrypt fields failed: " + e.getMessage());
        // The SQLException is kept as the cause, so execute sees an unchecked exception and skips
        // the commit.
        throw new RuntimeException("Encrypt fields failed: " + e.getMessage(), e);
      } finally {
        // Closed in the finally block so the statements are released even when encryption throws,
        // using the close helpers from the parent class.
        closeResultSet(rs);
        closeStatement(selectStatement);
        closeStatement(updateStatement);
      }
    }

}
