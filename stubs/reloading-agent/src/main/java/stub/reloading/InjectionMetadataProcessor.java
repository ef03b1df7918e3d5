// Stand-in for the class-reloading agent's patch of Spring's InjectionMetadata (the agent can't be had
// here): the class gets the plug-in's marker interface JrInjectionMetadata, so the plug-in can compare
// old and new injection metadata.
package stub.reloading;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectionMetadataProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.springframework.beans.factory.annotation.JrInjectionMetadata"));
  }
}
