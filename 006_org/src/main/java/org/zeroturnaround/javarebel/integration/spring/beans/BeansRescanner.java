/*
 * Decides whether a bean factory's annotated classes need rescanning and runs that rescan.
 * checkRescan reports whether the factory's scanned-class manager is dirty. rescan uses an atomic
 * flag in the factory data so that only one scan per factory runs at a time. doRescan then runs
 * each registered component scanner between JrScannerManager's enter and exit calls.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.core.JrScannerManager;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class BeansRescanner {
  private static final Logger LOG = LoggerFactory.getLogger("Spring");

  /**
   * Returns true only when the scanned-class manager is dirty; a clean manager is logged and
   * reported as false.
   */
  public static boolean checkRescan(JrDefaultListableBeanFactory beanFactory) {
    JrBeanFactoryData bfd = beanFactory.getBeanFactoryData();
    if (!bfd.getScannedClassManager().isDirty()) {
      LOG.info("Skipped with {}", bfd.getScannedClassManager());
      return false;
    }
    return true;
  }

  public static void rescan(JrDefaultListableBeanFactory beanFactory) {
    AtomicBoolean scanInProgress = beanFactory.getBeanFactoryData().getScanInProgress();

    // compareAndSet claims the flag atomically, so a concurrent or reentrant call skips instead of
    // waiting. The finally block clears the flag even when doRescan throws.
    if (scanInProgress.compareAndSet(false, true)) {
      LOG.trace("Starting to scan annotations <{}>", MiscUtil.identityToString(beanFactory));
      try {
        doRescan(beanFactory);
      }
      finally {
        scanInProgress.set(false);
        LOG.trace("Finished scanning annotations <{}>", MiscUtil.identityToString(beanFactory));
      }
    }
    else {
      LOG.trace("Skipped scan <{}>", MiscUtil.identityToString(beanFactory));
    }
  }

  private static void doRescan(JrDefaultListableBeanFactory beanFactory) {
    StopWatch sw = LOG.createStopWatch("BeansRescanner.doRescan");
    JrScannerManager.enterScanning();
    try {
      // Iterates a snapshot array, so changes to the scanner collection during scanning don't
      // affect this pass.
      Object[] scanners = beanFactory.getBeanFactoryData().getComponentScanners().toArray();
      for (Object o : scanners) {
        JrComponentScanner scanner = (JrComponentScanner) o;
        scanner.scan(beanFactory);
      }
    }
    catch (Throwable e) {
      // Errors propagate; any other throwable is logged, and the remaining scanners of this pass
      // are skipped.
      if (e instanceof Error) {
        throw (Error) e;
      }
      LOG.error(e);
    }
    finally {
      // exitScanning pairs with enterScanning on every path, including failures.
      JrScannerManager.exitScanning();
      sw.stop();
    }
  }

}
