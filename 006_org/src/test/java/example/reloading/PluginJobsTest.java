/*
 * Each test starts from the fresh context of ReloadingTestBase and triggers one plug-in job,
 * usually by firing a reload event for a class or by rewriting the properties file. It then
 * asserts the effect on bean definitions, on the autowiring post-processor's private caches, or on
 * bean state.
 */
package example.reloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrPostProcessor;
import org.springframework.beans.JrSpringRequestContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.zeroturnaround.javarebel.ClassEventListener;

import example.reloading.beans.Client;
import example.reloading.beans.Greeter;
import example.reloading.beans.Proto;

/** One test per job of the plug-in, in the example's context under the agent. */
class PluginJobsTest extends ReloadingTestBase {

  @Test
  void classEventClearsAutowiringMetadataAndInjectsTheBeanAgain() throws Exception {
    // The patched autowiring post-processor must both listen to class events and take the
    // factory's pre-populate hook.
    assertTrue(autowiredProcessor() instanceof ClassEventListener);
    assertTrue(autowiredProcessor() instanceof JrPostProcessor);
    Client client = factory.getBean(Client.class);
    Proto proto = client.getProto();
    // The live map is read by reflection, so later assertions see what the reload did to it.
    Map<Object, Object> cache = processorMap("injectionMetadataCache");
    Object metadata = cache.get("client");
    assertNotNull(metadata);

    // Reloading Client should move its cached metadata into oldCache and inject Client again;
    // since Proto is a prototype, Client then holds a new Proto.
    reloaded(Client.class);

    assertFalse(cache.containsKey("client"));
    assertSame(metadata, processorMap("oldCache").get("client"));
    assertNotSame(proto, client.getProto());
  }

  @Test
  void changedScannedClassRescansTheComponents() {
    // Removing the definition makes the rescan visible, because only a new scan can register
    // client again.
    factory.removeBeanDefinition("client");

    reloaded(Client.class);

    assertTrue(factory.containsBeanDefinition("client"));
    // The rescan catches up the scanned package's changed classes, so the manager is no longer
    // dirty.
    assertFalse(factory.getBeanFactoryData().getScannedClassManager().isDirty());
  }

  @Test
  void changedPropertiesFileDestroysTheBeanAndTheNextLookupReadsIt() throws Exception {
    Properties before = (Properties) factory.getBean("props");
    assertEquals("Hello", before.getProperty("greeting"));

    // No reload event is fired; the next lookup alone must pick up the rewritten file and return a
    // newly read Properties.
    write(propertiesFile, "greeting=Hello again\n");

    assertEquals("Hello again", ((Properties) factory.getBean("props")).getProperty("greeting"));
  }

  @Test
  void livePrototypesOfAChangedClassAreInjectedAgainUnderTheirRequest() {
    // One prototype is made outside any request and one under a request whose user is alice; the
    // request is unbound again before the reload.
    Proto plain = factory.getBean(Proto.class);
    ExampleRequestAttributes request = new ExampleRequestAttributes();
    request.setAttribute("user", "alice", RequestAttributes.SCOPE_REQUEST);
    RequestContextHolder.setRequestAttributes(request);
    Proto inRequest = factory.getBean(Proto.class);
    RequestContextHolder.resetRequestAttributes();

    reloaded(Proto.class);

    // Both instances are injected a second time, each under the request it was made in, and the
    // reload leaves no request bound afterwards.
    assertEquals(2, plain.getInjections());
    assertNull(plain.getUser());
    assertEquals(2, inRequest.getInjections());
    assertEquals("alice", inRequest.getUser());
    assertNull(RequestContextHolder.getRequestAttributes());
  }

  @Test
  void requestContextSetsAttributesAndGetsACacheableCopy() {
    ExampleRequestAttributes request = new ExampleRequestAttributes();
    request.setAttribute("user", "bob", RequestAttributes.SCOPE_REQUEST);

    // Setting passes the object to the holder unchanged, while both getters return a different
    // object that still answers the same attributes.
    JrSpringRequestContext.setRequestAttributes(request);

    assertSame(request, RequestContextHolder.getRequestAttributes());
    for (Object copy : new Object[] {JrSpringRequestContext.getRequestAttributes(),
        JrSpringRequestContext.currentRequestAttributes()}) {
      assertNotSame(request, copy);
      assertEquals("bob", ((RequestAttributes) copy).getAttribute("user", RequestAttributes.SCOPE_REQUEST));
    }
    // Passing null clears the holder.
    JrSpringRequestContext.setRequestAttributes(null);
    assertNull(RequestContextHolder.getRequestAttributes());
  }

  @Test
  void beanFactoryDataKeepsTheFactorysReloadState() {
    JrBeanFactoryData data = factory.getBeanFactoryData();
    Object scanner = data.getComponentScanners().iterator().next();

    // Scanning the same package again must not add a second scanner, because scanners are kept per
    // spec.
    new ReloadingComponentScanner("example.reloading.beans").scan(factory);

    assertEquals(1, data.getComponentScanners().size());
    assertSame(scanner, data.getComponentScanners().iterator().next());
    assertTrue(data.getKnownClasses().contains(Greeter.class));
    // Classes of beans the factory created are known, but the post-processor's class is not.
    assertFalse(data.getKnownClasses().contains(autowiredProcessor().getClass()));
    // Asking for Greeter's class under another name gives back the existing bean name "greeter".
    assertEquals("greeter", data.getReuseBeanName(Greeter.class.getName(), "otherName"));
    // The props bean watches exactly one file.
    assertEquals(1, data.getPropertiesFactoryBeanInfo().get("props").size());
  }
}
