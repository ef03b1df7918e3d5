// Stand-in for the class-reloading agent SDK's ReflectionUtil (the agent can't be had here).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {

  /** Reads the field declared by klass on target, private fields included. */
  public static Object getFieldValue(Class<?> klass, Object target, String fieldName)
      throws NoSuchFieldException, IllegalAccessException {
    Field field = klass.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(target);
  }
}
