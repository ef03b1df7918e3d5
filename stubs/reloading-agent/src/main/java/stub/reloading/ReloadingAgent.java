// Stand-in for the class-reloading agent (the agent can't be had here). It does the host's part for the
// Spring plug-in and no more: its argument names the reloadable packages (comma-separated), and as the
// application loads Spring's AutowiredAnnotationBeanPostProcessor it runs the plug-in's processor for
// that class on its bytes. It also makes Spring's InjectionMetadata a JrInjectionMetadata, as the agent's
// patched Spring does. Class events are fired through ReloaderFactory.getInstance().fireClassEvent.
package stub.reloading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReloadingAgent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getInstance();

  /** Class (internal name) to the processor that patches it, looked up by name in the class's loader. */
  private final Map<String, String> processors = new HashMap<String, String>();

  ReloadingAgent() {
    processors.put("org/springframework/beans/factory/annotation/AutowiredAnnotationBeanPostProcessor",
        "org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredAnnotationBeanPostProcessorCBP");
    processors.put("org/springframework/beans/factory/annotation/InjectionMetadata",
        InjectionMetadataProcessor.class.getName());
  }

  public static void premain(String reloadablePackages, Instrumentation instrumentation) {
    ReloaderFactory.getInstance().addReloadablePackages(reloadablePackages);
    instrumentation.addTransformer(new ReloadingAgent());
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    String processorName = className == null ? null : processors.get(className);
    if (processorName == null) {
      return null;
    }
    try {
      CacheAwareJavassistClassBytecodeProcessor processor = (CacheAwareJavassistClassBytecodeProcessor)
          Class.forName(processorName, true, loader).getDeclaredConstructor().newInstance();
      byte[] patched = processor.process(loader, classfileBuffer);
      log.info("Patched {}", className);
      return patched;
    } catch (Throwable t) {
      log.error("Patching " + className + " failed, it loads unchanged", t);
      return null;
    }
  }
}
