/*
 * Builds a small Spring context on ReloadingBeanFactory and walks through the reload plug-in's
 * jobs in turn, printing what each one changed. The steps are: a class event that drops and redoes
 * autowiring, re-injection of live prototypes (one made under request attributes), the cacheable
 * copy handed out by JrSpringRequestContext, reloading of a changed properties file, a rescan that
 * restores a removed definition, and the factory's collected reload data. All steps share one
 * factory and one temp properties file and run in this order. main exits first if the agent has
 * not patched the classes.
 */
package example.reloading;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrSpringRequestContext;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

import example.reloading.beans.Client;
import example.reloading.beans.Proto;

/**
 * Runs the plug-in in a small Spring context under the stand-in agent and prints what each of its jobs
 * did. Start it with -javaagent:&lt;stub-reloading-agent jar&gt;=example.reloading (see the README).
 */
public class ReloadingExample {

  /**
   * A context on a ReloadingBeanFactory: a component scan of example.reloading.beans and a
   * properties bean "props" over the given file.
   */
  public static GenericApplicationContext createContext(File propertiesFile) {
    // The scan runs on the factory before refresh, so its definitions and the props definition are
    // registered when refresh creates the singletons. The scanner also records itself in the
    // factory's reload data for later rescans.
    ReloadingBeanFactory factory = new ReloadingBeanFactory();
    GenericApplicationContext context = new GenericApplicationContext(factory);
    new ReloadingComponentScanner("example.reloading.beans").scan(factory);
    GenericBeanDefinition props = new GenericBeanDefinition();
    props.setBeanClass(ReloadingPropertiesFactoryBean.class);
    // The location is a file-system resource over the temp file, which
    // ReloadingPropertiesFactoryBean hands to the plug-in to watch.
    props.getPropertyValues().add("location", new FileSystemResource(propertiesFile));
    factory.registerBeanDefinition("props", props);
    context.refresh();
    return context;
  }

  public static void main(String[] args) throws Exception {
    Reloader reloader = ReloaderFactory.getInstance();
    File file = File.createTempFile("example", ".properties");
    file.deleteOnExit();
    // ISO-8859-1 is the encoding Properties.load uses for byte streams.
    Files.write(file.toPath(), "greeting=Hello\n".getBytes(StandardCharsets.ISO_8859_1));

    try (GenericApplicationContext context = createContext(file)) {
      ReloadingBeanFactory factory = (ReloadingBeanFactory) context.getBeanFactory();
      // Fetching the post-processor by name also goes through the overridden getBean, which checks
      // the watched properties first.
      Object autowiredProcessor = factory.getBean(AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME);
      // Both checks show whether the agent is applied: the patched post-processor listens for
      // class events, and Client must be reloadable. If either fails, the program prints how to
      // start it and exits with status 1.
      if (!(autowiredProcessor instanceof ClassEventListener) || !reloader.isReloadableClass(Client.class)) {
        System.out.println("The agent is not applied: start with -javaagent:<stub-reloading-agent jar>=example.reloading");
        System.exit(1);
      }

      Client client = factory.getBean(Client.class);
      Proto before = client.getProto();
      // The post-processor's private cache is read by reflection, so its size before the event can
      // be set against oldCache after it.
      Map<?, ?> cache = (Map<?, ?>) field(autowiredProcessor, "injectionMetadataCache");
      int cached = cache.size();
      // The event makes ReloadingBeanFactory clear every merged definition and makes the
      // post-processor move its metadata aside. The message then shows whether client's entry left
      // the cache and whether client's proto changed.
      reloader.fireClassEvent(ClassEventListener.EVENT_RELOADED, Client.class);
      System.out.println("Class event: Client reloaded; AutowiredAnnotationBeanPostProcessor moved its " + cached
          + " cached injection metadata to oldCache (" + ((Map<?, ?>) field(autowiredProcessor, "oldCache")).size()
          + " entries), entry 'client' left the cache: " + !cache.containsKey("client")
          + "; client injected again: proto " + before + " -> " + client.getProto());

      // Two prototypes are made: one with no request bound, one while attributes holding user
      // alice are bound to the thread. The reset right after leaves no attributes bound for the
      // later steps.
      Proto plain = factory.getBean(Proto.class);
      ExampleRequestAttributes request = new ExampleRequestAttributes();
      request.setAttribute("user", "alice", RequestAttributes.SCOPE_REQUEST);
      RequestContextHolder.setRequestAttributes(request);
      Proto inRequest = factory.getBean(Proto.class);
      RequestContextHolder.resetRequestAttributes();
      // Reloading Proto re-injects the live instances. The message reports each one's injection
      // count and the user held by the one made under the request.
      reloader.fireClassEvent(ClassEventListener.EVENT_RELOADED, Proto.class);
      System.out.println("JrNonSingletonBeanSupport: Proto reloaded; live prototypes injected again: " + plain
          + " " + plain.getInjections() + " times, " + inRequest + " " + inRequest.getInjections()
          + " times, under its request's user " + inRequest.getUser());

      // Setting and then getting is expected to return the copy from jrCacheableRequestAttributes,
      // which copies the request map but shares the session. So got != request prints true when a
      // copy came back.
      JrSpringRequestContext.setRequestAttributes(request);
      Object got = JrSpringRequestContext.getRequestAttributes();
      JrSpringRequestContext.setRequestAttributes(null);
      System.out.println("JrSpringRequestContext: set " + request + ", got a cacheable copy: " + (got != request)
          + " " + got + "; after setting null, current attributes: " + JrSpringRequestContext.currentRequestAttributes());

      // The first read gives Hello. After the file is rewritten, the next getBean runs
      // checkAndReloadProperties first, so the second read shows whether props was rebuilt with
      // the new value.
      String greeting = ((Properties) factory.getBean("props")).getProperty("greeting");
      Files.write(file.toPath(), "greeting=Hello again\n".getBytes(StandardCharsets.ISO_8859_1));
      System.out.println("PropertiesFactoryBeanHelper: greeting=" + greeting + "; file changed, bean 'props' destroyed"
          + " and made anew: greeting=" + ((Properties) factory.getBean("props")).getProperty("greeting"));

      // removed is taken before the event. Firing a Client event then lets the recorded scanner
      // scan its packages again, and the message shows whether the definition came back.
      factory.removeBeanDefinition("client");
      boolean removed = !factory.containsBeanDefinition("client");
      reloader.fireClassEvent(ClassEventListener.EVENT_RELOADED, Client.class);
      System.out.println("BeansRescanner: definition 'client' removed: " + removed
          + "; Client reloaded, the dirty scan ran again and registered it: " + factory.containsBeanDefinition("client"));

      JrBeanFactoryData data = factory.getBeanFactoryData();
      TreeSet<String> known = new TreeSet<String>();
      // Iteration holds the collection's own monitor, the lock a synchronized collection needs its
      // callers to hold while iterating. The names go into a TreeSet so they print sorted.
      synchronized (data.getKnownClasses()) {
        for (Class<?> c : data.getKnownClasses()) {
          known.add(c.getSimpleName());
        }
      }
      System.out.println("JrBeanFactoryData: " + data.getComponentScanners().size() + " component scanner, watched properties of "
          + data.getPropertiesFactoryBeanInfo().keySet() + ", known classes " + known + ", " + data.getScannedClassManager());
    }
  }

  /**
   * getDeclaredField looks only at the target's own class, so a field declared in a superclass
   * throws NoSuchFieldException.
   */
  private static Object field(Object target, String name) throws ReflectiveOperationException {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }
}
