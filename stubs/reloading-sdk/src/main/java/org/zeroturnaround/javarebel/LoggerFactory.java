// Stand-in for the class-reloading agent SDK's LoggerFactory (the agent can't be had here): one Logger
// per name; getInstance() is the agent's own logger.
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
  private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

  public static Logger getLogger(String name) {
    return LOGGERS.computeIfAbsent(name, Logger::new);
  }

  public static Logger getInstance() {
    return getLogger("Reloading");
  }
}
