/*
 * Gives each outcome of the migration tool the process status passed to System.exit.
 */
package com.assaabloy.shared.dsr.database.migration;

public enum ExitCode {
    SUCCESS(0), INVALID_INPUT(1), MIGRATION_NOT_SUPPORTED(2), INTERNAL_ERROR(3);

    private int value;

    private ExitCode(int value) {

        this.value = value;
    }

    public int getValue() {

        return value;
    }

}
