package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.IOException;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;

public class XmlBeanDefinitionManager {

  /**
   * A watcher for a resource that lies in the file system, or null when the resource cannot be
   * watched.
   */
  public static MonitoredResource getMonitoredResource(Resource resource) {
    try {
      if (resource.isFile()) {
        return new MonitoredResource(resource.getFile());
      }
    } catch (IOException e) {
      // not a file after all
    }
    return null;
  }
}
