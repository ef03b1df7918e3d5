// Stand-in for the class-reloading agent SDK's Logger (the agent can't be had here). Log lines go to
// standard error as "[name] LEVEL message", with each "{}" filled by the next argument; echo lines are
// meant for the user and go to standard output. The system property reloading.log sets the lowest level
// shown (TRACE, INFO, WARN or ERROR; INFO by default).
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

public class Logger {
  private static final String[] LEVELS = {"TRACE", "INFO", "WARN", "ERROR"};
  private static final int THRESHOLD = levelOf(System.getProperty("reloading.log", "INFO"));

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  private static int levelOf(String level) {
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(level)) {
        return i;
      }
    }
    return 1;
  }

  public void trace(String format, Object arg) {
    log(0, format(format, arg), null);
  }

  public void info(String message) {
    log(1, message, null);
  }

  public void info(String format, Object arg) {
    log(1, format(format, arg), null);
  }

  public void info(String format, Object... args) {
    log(1, format(format, args), null);
  }

  public void info(String message, Throwable t) {
    log(1, message, t);
  }

  public void warn(String message) {
    log(2, message, null);
  }

  public void error(String message, Throwable t) {
    log(3, message, t);
  }

  public void error(Throwable t) {
    log(3, String.valueOf(t), t);
  }

  public void echo(String message) {
    System.out.println("Reloading: " + message);
  }

  public void infoEcho(String message) {
    info(message);
    echo(message);
  }

  public StopWatch createStopWatch(String operation) {
    return new StopWatch(this, operation);
  }

  private void log(int level, String message, Throwable t) {
    if (level < THRESHOLD) {
      return;
    }
    PrintStream err = System.err;
    synchronized (err) {
      err.println("[" + name + "] " + LEVELS[level] + " " + message);
      if (t != null) {
        t.printStackTrace(err);
      }
    }
  }

  private static String format(String format, Object... args) {
    StringBuilder out = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = format.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      out.append(format, from, at).append(arg);
      from = at + 2;
    }
    return out.append(format.substring(from)).toString();
  }
}
