// Stand-in for the class-reloading agent SDK's MonitoredResource (the agent can't be had here): watches
// one file by its modification time and length; modified() reports each change once.
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;

public class MonitoredResource {
  private final File file;
  private long lastModified;
  private long length;

  public MonitoredResource(File file) {
    this.file = file;
    this.lastModified = file.lastModified();
    this.length = file.length();
  }

  public synchronized boolean modified() {
    long nowModified = file.lastModified();
    long nowLength = file.length();
    if (nowModified == lastModified && nowLength == length) {
      return false;
    }
    lastModified = nowModified;
    length = nowLength;
    return true;
  }

  @Override
  public String toString() {
    return file.getPath();
  }
}
