/*
 * Adds to the migration manager contract one operation that re-encrypts stored column values with
 * salt.
 */
package com.assaabloy.shared.dsr.database.encryption.manager.api;

import com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager;

import java.sql.Connection;

public interface DataEncryptionManager  extends DataMigrationManager {

  void encryptColumnsWithSalt(final Connection connection, final boolean isAlreadyEncrypted);

}
