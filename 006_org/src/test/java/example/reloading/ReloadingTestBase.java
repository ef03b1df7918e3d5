/*
 * Gives each test a fresh context built from a new properties file in a temporary directory, then
 * closes it and unbinds any request left on the thread. The helpers fire reload events through the
 * agent's reloader and read private maps of the autowiring post-processor by reflection.
 */
package example.reloading;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/** Runs the example's context (under the agent given by the build's argLine) around each test. */
abstract class ReloadingTestBase {
  /**
   * JUnit supplies a new temporary directory for each test, so files written by one test never
   * reach another.
   */
  @TempDir
  File dir;
  File propertiesFile;
  GenericApplicationContext context;
  ReloadingBeanFactory factory;

  @BeforeEach
  void startContext() throws IOException {
    propertiesFile = new File(dir, "example.properties");
    // Every test begins with greeting=Hello, whatever an earlier test wrote.
    write(propertiesFile, "greeting=Hello\n");
    context = ReloadingExample.createContext(propertiesFile);
    factory = (ReloadingBeanFactory) context.getBeanFactory();
  }

  @AfterEach
  void closeContext() {
    context.close();
    // Unbinds any request a test left on the thread, so the next test starts without one.
    RequestContextHolder.resetRequestAttributes();
  }

  static void write(File file, String text) throws IOException {
    // Written as ISO-8859-1, the encoding Properties uses when it loads from a byte stream.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  static void reloaded(Class<?> klass) {
    // Goes through the agent's reloader, so every listener registered there hears it, possibly
    // including factories from earlier tests.
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, klass);
  }

  Object autowiredProcessor() {
    // Looks the processor up under Spring's standard internal bean name.
    return factory.getBean(AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME);
  }

  @SuppressWarnings("unchecked")
  Map<Object, Object> processorMap(String name) throws ReflectiveOperationException {
    Object processor = autowiredProcessor();
    // getDeclaredField searches only the processor's own class, not its superclasses.
    Field field = processor.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (Map<Object, Object>) field.get(processor);
  }
}
