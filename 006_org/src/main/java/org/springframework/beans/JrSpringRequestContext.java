/*
 * Reaches Spring's request-scoped attribute holder through reflection, resolving its three static
 * methods once at class load. If lookup fails, the methods found before the failure stay set and
 * the rest stay null. An accessor whose method is null returns null, or does nothing when setting.
 * Holder values of type JrRequestAttributes are replaced by their cacheable form, and lookup
 * failures are logged rather than thrown.
 */
package org.springframework.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.spring.JrRequestAttributes;

public class JrSpringRequestContext {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final Method getRequestAttributes;
  private static final Method currentRequestAttributes;
  private static final Method setRequestAttributes;

  static {
    Method getRequestAttributesTemp = null;
    Method currentRequestAttributesTemp = null;
    Method setRequestAttributesTemp = null;
    try {
      Class<?> classRequestContextHolder =
          Class.forName("org.springframework.web.context.request.RequestContextHolder");
      getRequestAttributesTemp = classRequestContextHolder.getDeclaredMethod("getRequestAttributes");
      currentRequestAttributesTemp =
          classRequestContextHolder.getDeclaredMethod("currentRequestAttributes");

      // The setter's first parameter type differs between holder variants, so the helper tries
      // both.
      setRequestAttributesTemp = getRequestAttributesMethod(classRequestContextHolder);
    } catch (Exception e) {
      log.error("JrSpringRequestContext initialization failed with ", e);
    }
    getRequestAttributes = getRequestAttributesTemp;
    currentRequestAttributes = currentRequestAttributesTemp;
    setRequestAttributes = setRequestAttributesTemp;
  }

  public static Object getRequestAttributes() {
    try {
      if (getRequestAttributes == null) {
        return null;
      }
      Object requestAttributes = getRequestAttributes.invoke(null);
      // Values of the plugin's own attributes type are swapped for their cacheable form; others
      // are returned unchanged.
      if (!(requestAttributes instanceof JrRequestAttributes)) {
        return requestAttributes;
      }
      return ((JrRequestAttributes) requestAttributes).jrCacheableRequestAttributes();
    } catch (Exception e) {
      log.error("Failed getting request attributes", e);
    }
    return null;
  }

  public static Object currentRequestAttributes() {
    try {
      if (currentRequestAttributes == null) {
        return null;
      }
      Object requestAttributes = currentRequestAttributes.invoke(null);
      if (!(requestAttributes instanceof JrRequestAttributes)) {
        return requestAttributes;
      }
      return ((JrRequestAttributes) requestAttributes).jrCacheableRequestAttributes();
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof IllegalStateException) {
        log.info("RequestAttributes are null");
      } else {
        log.error("Failed getting request attributes", e);
      }
    } catch (Exception e) {
      log.error("Failed getting request attributes", e);
    }
    return null;
  }

  public static void setRequestAttributes(Object requestAttributes) {
    try {
      if (setRequestAttributes != null) {
        // The false flag binds the attributes as not inheritable by child threads.
        setRequestAttributes.invoke(null, requestAttributes, Boolean.FALSE);
      }
    } catch (Exception e) {
      log.error("Failed setting request attributes", e);
    }
  }

  /**
   * Tries the setter taking AbstractRequestAttributes first and falls back to RequestAttributes;
   * it throws if neither setter exists or AbstractRequestAttributes cannot be loaded.
   */
  private static Method getRequestAttributesMethod(Class<?> classRequestContextHolder)
      throws ClassNotFoundException, NoSuchMethodException {
    Class<?> classAbstractRequestAttributes =
        Class.forName("org.springframework.web.context.request.AbstractRequestAttributes");
    try {
      return classRequestContextHolder.getDeclaredMethod("setRequestAttributes",
          classAbstractRequestAttributes, boolean.class);
    } catch (NoSuchMethodException e) {
      Class<?> classRequestAttributes =
          Class.forName("org.springframework.web.context.request.RequestAttributes");
      return classRequestContextHolder.getDeclaredMethod("setRequestAttributes",
          classRequestAttributes, boolean.class);
    }
  }
}
