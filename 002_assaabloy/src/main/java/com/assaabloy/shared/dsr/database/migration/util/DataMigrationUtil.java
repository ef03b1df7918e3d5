/*
 * Turns an optional setting string into a String or Integer, falling back to a default when the
 * input is null or empty, and can insist that a value results.
 */
package com.assaabloy.shared.dsr.database.migration.util;

import com.assaabloy.shared.dsr.database.migration.exception.InvalidValueException;

public class DataMigrationUtil {

  public static <T> T getValue(String value, T defaultValue, Class<T> klass, boolean required) throws InvalidValueException {
    T rValue;
    try {
      if (String.class.equals(klass)) {
        rValue = value != null && !value.isEmpty() ? ((T) value) : defaultValue;
      } else if (Integer.class.equals(klass)) {
        // Example: "42" yields 42, "" yields defaultValue, and "4x" raises NumberFormatException,
        // which becomes InvalidValueException below.
        rValue = value != null && !value.isEmpty() ? ((T) new Integer(value)) : defaultValue;
      } else {
        // This IllegalArgumentException is not caught by the NumberFormatException handler and
        // reaches the caller as is.
        throw new IllegalArgumentException("Class type not supported : " + klass);
      }
      // The check runs after the default is applied, so it fails only when the input is null or
      // empty and defaultValue is null.
      if (required) {
        if (rValue == null) {
          throw new InvalidValueException("Value is required");
        }
      }
    } catch (NumberFormatException e) {
      throw new InvalidValueException("Value must be a valid Integer");
    }

    return rValue;
  }
}
