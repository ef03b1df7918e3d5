/*
 * Covers the branches behind the plug-in's jobs: the patched post-processor's old-cache rule, the
 * class shapes its patch accepts, rescan guards and failures, which properties files are watched,
 * prototype tracking and its switch, restoring the request after a failure, copying request
 * attributes, and removed definitions scoped to the resource being loaded.
 */
package example.reloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrSpringRequestContext;
import org.springframework.beans.PropertiesFactoryBeanHelper;
import org.springframework.beans.factory.annotation.InjectionMetadata;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.spring.beans.BeansRescanner;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.AutowiredAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

import example.reloading.beans.Client;
import example.reloading.beans.Greeter;
import example.reloading.beans.Proto;

/** The rules, branches and error paths the jobs rest on. */
class PluginRulesTest extends ReloadingTestBase {

  // --- the autowiring post-processor's patch

  @Test
  void metadataCheckRefreshesOldCacheOnlyWhenTheInjectedMembersDiffer() throws Exception {
    // After a Greeter reload, the processor keeps an old-cache entry for proto, which is injected
    // with Greeter.
    reloaded(Greeter.class);
    Map<Object, Object> oldCache = processorMap("oldCache");
    Object oldProto = oldCache.get("proto");
    assertNotNull(oldProto);

    // A new prototype whose injected members did not change leaves the old entry in place.
    factory.getBean(Proto.class);
    assertSame(oldProto, oldCache.get("proto"));

    // Putting client's metadata under proto makes the members differ, so the next creation must
    // replace the old entry with the current cache entry.
    oldCache.put("proto", oldCache.get("client"));
    factory.getBean(Proto.class);
    assertSame(processorMap("injectionMetadataCache").get("proto"), oldCache.get("proto"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void patchAdaptsToAnOlderProcessorShapeAndFailsWithoutAMetadataCache() throws Exception {
    // Builds a processor with the field name classMetadata and a one-argument
    // findAutowiringMetadata, to show the patch handles that shape.
    ClassPool cp = new ClassPool(true);
    cp.insertClassPath(new LoaderClassPath(getClass().getClassLoader()));
    CtClass older = cp.makeClass("example.reloading.OlderAutowiredProcessor");
    older.addField(CtField.make("private java.util.Map classMetadata = new java.util.HashMap();", older));
    older.addField(CtField.make("private java.util.Map candidateConstructorsCache = new java.util.HashMap();", older));
    older.addConstructor(CtNewConstructor.defaultConstructor(older));
    older.addMethod(CtNewMethod.make("private " + InjectionMetadata.class.getName()
        + " findAutowiringMetadata(Class c) { return null; }", older));

    // The class is patched before it is loaded; toClass then defines it alongside
    // ReloadingTestBase.
    new AutowiredAnnotationBeanPostProcessorCBP().process(cp, getClass().getClassLoader(), older);
    Object processor = cp.toClass(older, ReloadingTestBase.class).getDeclaredConstructor().newInstance();
    Field field = processor.getClass().getDeclaredField("classMetadata");
    field.setAccessible(true);
    Map<?, ?> metadata = (Map<?, ?>) field.get(processor);
    ((Map<Object, Object>) metadata).put(Client.class, "metadata");
    ((ClassEventListener) processor).onClassEvent(ClassEventListener.EVENT_RELOADED, Client.class);
    assertTrue(metadata.isEmpty());

    // A processor that has no metadata-map field makes the patch fail with javassist's
    // NotFoundException.
    CtClass bare = cp.makeClass("example.reloading.BareProcessor");
    bare.addConstructor(CtNewConstructor.defaultConstructor(bare));
    bare.addMethod(CtNewMethod.make("private " + InjectionMetadata.class.getName()
        + " findAutowiringMetadata(String n, Class c) { return null; }", bare));
    assertThrows(NotFoundException.class,
        () -> new AutowiredAnnotationBeanPostProcessorCBP().process(cp, getClass().getClassLoader(), bare));
  }

  // --- BeansRescanner

  @Test
  void classOutsideTheScannedPackagesDoesNotRescan() {
    // "example.reloading.ReloadingExample" does not start with "example.reloading.beans.", so the
    // reload marks nothing as changed and no rescan puts client back.
    factory.removeBeanDefinition("client");

    reloaded(ReloadingExample.class);

    assertFalse(BeansRescanner.checkRescan(factory));
    assertFalse(factory.containsBeanDefinition("client"));
  }

  @Test
  void rescanSkipsWhileAScanRunsAndClearsItsFlagWhenAScannerFails() {
    JrBeanFactoryData data = factory.getBeanFactoryData();
    // The scanner counts its calls and throws whatever failure holds: an Error, a
    // RuntimeException, or nothing when it holds null.
    AtomicInteger calls = new AtomicInteger();
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>(new IllegalStateException());
    data.addComponentScanner(new JrComponentScanner() {
      public Object getSpec() {
        return "failing";
      }

      public void scan(JrDefaultListableBeanFactory beanFactory) {
        calls.incrementAndGet();
        if (failure.get() instanceof Error) {
          throw (Error) failure.get();
        }
        if (failure.get() != null) {
          throw (RuntimeException) failure.get();
        }
      }
    });

    // With the in-progress flag already set, rescan must return without calling the scanner.
    data.getScanInProgress().set(true);
    BeansRescanner.rescan(factory);
    assertEquals(0, calls.get());

    data.getScanInProgress().set(false);
    // The IllegalStateException from the scanner does not escape rescan, and the flag is cleared
    // afterwards.
    BeansRescanner.rescan(factory);
    assertEquals(1, calls.get());
    assertFalse(data.getScanInProgress().get());

    // An Error does propagate, yet the flag is still reset.
    failure.set(new AssertionError("fatal"));
    assertThrows(AssertionError.class, () -> BeansRescanner.rescan(factory));
    assertFalse(data.getScanInProgress().get());
    failure.set(null); // this factory still hears the class events of later tests
  }

  // --- PropertiesFactoryBeanHelper

  @Test
  void onlyFileLocationsOfAReloadingFactoryAreWatchedEachOnce() {
    // Three locations: an in-memory resource, which cannot be watched, and the same file twice,
    // which must collapse into one entry.
    ReloadingPropertiesFactoryBean bean = new ReloadingPropertiesFactoryBean();
    bean.setLocations(new ByteArrayResource(new byte[0]), new FileSystemResource(propertiesFile),
        new FileSystemResource(propertiesFile));

    Map<String, MonitoredResource> plain = new HashMap<String, MonitoredResource>();
    // A factory that is not a reloading factory gets nothing registered.
    PropertiesFactoryBeanHelper.registerProperties(bean, plain, new DefaultListableBeanFactory(), "p");
    assertTrue(plain.isEmpty());

    Map<String, MonitoredResource> watched = new HashMap<String, MonitoredResource>();
    PropertiesFactoryBeanHelper.registerProperties(bean, watched, factory, "p");
    assertEquals(1, watched.size());
    // The map that was passed in is itself stored under the bean name.
    assertSame(watched, factory.getBeanFactoryData().getPropertiesFactoryBeanInfo().get("p"));
  }

  @Test
  void factoryBeanNameLosesItsPrefixBeforeTheBeanIsDestroyed() throws Exception {
    Properties before = (Properties) factory.getBean("props");
    File other = new File(dir, "other.properties");
    write(other, "a=1\n");
    Map<String, MonitoredResource> watched = new HashMap<String, MonitoredResource>();
    watched.put(other.getPath(), new MonitoredResource(other));
    // The watch is registered under the "&"-prefixed factory-bean name, which must be stripped
    // before the bean is destroyed.
    factory.getBeanFactoryData().addPropertiesFactoryBeanInfo("&props", watched);

    write(other, "a=22\n");

    // The first check sees the newer file, destroys props and reports a reload, so the next lookup
    // builds a new object; a second check finds nothing newer.
    assertTrue(PropertiesFactoryBeanHelper.checkAndReloadProperties(factory));
    assertNotSame(before, factory.getBean("props"));
    assertFalse(PropertiesFactoryBeanHelper.checkAndReloadProperties(factory));
  }

  @Test
  void ignoredPropertiesAreNeitherWatchedNorReloaded() throws Exception {
    Properties before = (Properties) factory.getBean("props");
    // The switch is static, so it is restored in finally to keep later tests unaffected.
    SpringPluginConfiguration.IGNORE_PROPERTIES = true;
    try {
      Map<String, MonitoredResource> watched = new HashMap<String, MonitoredResource>();
      PropertiesFactoryBeanHelper.registerProperties(new ReloadingPropertiesFactoryBean(), watched, factory, "x");
      // With properties ignored, registering records nothing for the bean.
      assertNull(factory.getBeanFactoryData().getPropertiesFactoryBeanInfo().get("x"));

      write(propertiesFile, "greeting=Changed while ignored\n");
      // A changed file neither triggers a reload nor replaces the bean.
      assertFalse(PropertiesFactoryBeanHelper.checkAndReloadProperties(factory));
      assertSame(before, factory.getBean("props"));
    } finally {
      SpringPluginConfiguration.IGNORE_PROPERTIES = false;
    }
  }

  // --- JrNonSingletonBeanSupport

  @Test
  void prototypeMadeDuringAReloadIsTrackedAfterIt() {
    // Reloading Client injects it again during a reload round, so the Proto it holds afterwards
    // was created while that round ran.
    Client client = factory.getBean(Client.class);
    reloaded(Client.class);
    Proto madeInRound = client.getProto();
    // That prototype has been injected once so far.
    assertEquals(1, madeInRound.getInjections());

    reloaded(Proto.class);

    // Because it was tracked when the round ended, a Proto reload injects it again.
    assertEquals(2, madeInRound.getInjections());
  }

  @Test
  void prototypesAreLeftAloneWhenNonSingletonReloadIsOff() {
    // Static switch, restored in finally for the tests that follow.
    SpringPluginConfiguration.NONSINGLETON_RELOAD = false;
    try {
      Proto proto = factory.getBean(Proto.class);
      reloaded(Proto.class);
      // With the switch off, the prototype keeps its single injection.
      assertEquals(1, proto.getInjections());
    } finally {
      SpringPluginConfiguration.NONSINGLETON_RELOAD = true;
    }
  }

  @Test
  void failedReprocessIsLoggedAndTheCallersRequestIsRestored() {
    Proto proto = factory.getBean(Proto.class);
    // The in-progress flag blocks the rescan that would register greeter again, so Proto's
    // dependency cannot be resolved and the injection fails.
    factory.getBeanFactoryData().getScanInProgress().set(true);
    factory.removeBeanDefinition("greeter");
    RequestAttributes callers = plainAttributes();
    // A request bound by the caller must survive the failed reprocess.
    RequestContextHolder.setRequestAttributes(callers);

    reloaded(Proto.class);

    // The failure is logged, not thrown, and the setter is never reached.
    assertEquals(1, proto.getInjections());
    assertSame(callers, RequestContextHolder.getRequestAttributes());
  }

  // --- JrSpringRequestContext

  @Test
  void plainAttributesComeBackAsTheyAreAndNoneGiveNull() {
    // With no request bound, both getters return null.
    assertNull(JrSpringRequestContext.currentRequestAttributes());
    assertNull(JrSpringRequestContext.getRequestAttributes());
    RequestAttributes plain = plainAttributes();
    RequestContextHolder.setRequestAttributes(plain);
    // A proxy attributes object comes back as the same instance, whereas the example's attributes
    // type was copied in PluginJobsTest.
    assertSame(plain, JrSpringRequestContext.getRequestAttributes());
    assertSame(plain, JrSpringRequestContext.currentRequestAttributes());
  }

  private static RequestAttributes plainAttributes() {
    // A RequestAttributes proxy whose every method returns null.
    return (RequestAttributes) Proxy.newProxyInstance(RequestAttributes.class.getClassLoader(),
        new Class<?>[] {RequestAttributes.class}, (proxy, method, args) -> null);
  }

  // --- JrBeanFactoryData

  @Test
  void removedDefinitionsBelongToTheInnermostResourceAndGoWithIt() {
    JrBeanFactoryData data = factory.getBeanFactoryData();
    BeanDefinition definition = factory.getBeanDefinition("greeter");
    // With no resource pushed, the removed definition is not kept.
    data.recordRemovedBeanDefinition("lost", definition);
    assertNull(data.getRemovedBeanDefinition("lost"));

    data.pushResource(new XmlBeanDefinitionResource());
    data.recordRemovedBeanDefinition("removed", definition);
    // A nested resource hides the outer resource's removals until it is popped.
    data.pushResource(new XmlBeanDefinitionResource());
    assertNull(data.getRemovedBeanDefinition("removed"));
    data.popResource();
    assertSame(definition, data.getRemovedBeanDefinition("removed"));
    // Popping the outer resource drops its removals, and popping an empty stack returns null.
    data.popResource();
    assertNull(data.getRemovedBeanDefinition("removed"));
    assertNull(data.popResource());
  }
}
