// Stand-in for the class-reloading agent SDK's StopWatch (the agent can't be had here): times one
// operation and logs its duration at TRACE when stopped.
package org.zeroturnaround.javarebel;

public class StopWatch {
  private final Logger logger;
  private final String operation;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String operation) {
    this.logger = logger;
    this.operation = operation;
  }

  public void stop() {
    logger.trace(operation + " took {} us", (System.nanoTime() - start) / 1000);
  }
}
