package com.assaabloy.shared.dsr.database.migration.exception;

/**
 * The Class <DataMigrationNotSupported>. 
 */
public class DataMigrationNotSupported extends Exception {

    /**
     * the serial version UID field.
     */
    private static final long serialVersionUID = -766767036581994065L;

    /**
     * Instantiates a new data migration not supported.
     *
     * @param message the message
     */
    public DataMigrationNotSupported(String message) {
        // Checked, so any method declaring it forces its callers to handle the unsupported case.
        super(message);
    }

}
