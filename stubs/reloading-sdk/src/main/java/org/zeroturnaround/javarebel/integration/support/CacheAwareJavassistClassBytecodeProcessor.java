// Stand-in for the class-reloading agent SDK's base of bytecode processors (the agent can't be had
// here). The host hands it a class's bytes as the class loads; the subclass edits the class with
// javassist (relocated to org.zeroturnaround.bundled.javassist in this module's jar).
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

public abstract class CacheAwareJavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * Parses the bytes, lets process edit the class and returns the new bytes. Each call uses a pool
   * of its own that looks classes up through cl, so javassist's class cache never hands a later
   * call a copy that an earlier one edited.
   */
  public byte[] process(ClassLoader cl, byte[] bytecode) throws Exception {
    ClassPool cp = new ClassPool(true);
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    try {
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } finally {
      ctClass.detach();
    }
  }
}
