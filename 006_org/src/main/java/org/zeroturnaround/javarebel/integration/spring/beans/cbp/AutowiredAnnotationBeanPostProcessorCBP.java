/*
 * Rewrites Spring's AutowiredAnnotationBeanPostProcessor with Javassist so that its cached
 * injection metadata can be refreshed when classes reload. process adds a logger field and makes
 * each instance a ClassEventListener, registered with the reloader after construction. The
 * listener's onClassEvent moves the whole metadata cache into an added oldCache map, clears the
 * cache, and drops the class's candidate constructors. cacheAndCompareInjectionMetadata adds
 * JrPostProcessor methods that refetch metadata for reloadable bean types and compare it with
 * oldCache. The generated source adapts to whichever findAutowiringMetadata signature and cache
 * field name the processed class declares.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrPostProcessor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Spring caches lots of stuffs that we need to remove in order to allow changes on annotated resources
 */
@SuppressWarnings({"UnnecessaryInterfaceModifier", "UnusedDeclaration", "RedundantThrows"})
public class AutowiredAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  // These imports let the generated source strings use short names such as Map, ReloaderFactory
  // and InjectionMetadata. They must precede every CtField or CtNewMethod make call that compiles
  // such source.
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    cp.importPackage("org.springframework.beans.factory.annotation");
    cp.importPackage("org.springframework.beans.factory.support");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // The processed class must declare a no-argument constructor; otherwise getDeclaredConstructor
    // throws and processing fails. $0 is the new instance, wrapped by WeakUtil.weakCEL before
    // registration.
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[0]);
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL($0));");

    CtMethod priorityMethod = CtNewMethod.make("public int priority() {   return PRIORITY_CORE + 9900; }", ctClass);
    ctClass.addMethod(priorityMethod);

    // Names are tried in this order and the first declared one wins. For example, a class with
    // injectionMetadataCache uses it even if classMetadata also exists.
    String[] cacheFields = {"injectionMetadataCache", "annotationMetadataCache", "classMetadata"};

    // oldCache must exist before any generated method that references it is compiled.
    ctClass.addField(CtField.make("private final Map oldCache = new HashMap();", ctClass));
    cacheAndCompareInjectionMetadata(cp, ctClass);

    String cacheField = findExistingField(ctClass, cacheFields);
    // The generated listener ignores eventType and beanClass's relation to the cache, so the whole
    // cache is copied and cleared on every event. Compilation fails if candidateConstructorsCache
    // is not a field of the class.
    CtMethod onClassEventMethod = CtNewMethod
        .make(" public void onClassEvent(int eventType, Class beanClass) {oldCache.putAll("
            + cacheField
            + ");"
            + cacheField
            + ".clear();this.candidateConstructorsCache.remove(beanClass); }", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }

  private void cacheAndCompareInjectionMetadata(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrPostProcessor.class.getName()));

    // beanID names the oldCache key in the generated code. If findAutowiringMetadata(Class)
    // exists, the key is beanType; otherwise it is beanName.
    String beanID;
    try {
      ctClass
          .getDeclaredMethod("findAutowiringMetadata", new CtClass[] {cp.get(Class.class.getName())});
      beanID = "beanType";
    }
    catch (Exception ex) {
      beanID = "beanName";
    }

    // Gives the generated code one fixed (beanName, beanType) entry point, whichever
    // findAutowiringMetadata variant the class declares.
    ctClass
        .addMethod(CtNewMethod.make("public InjectionMetadata jrFindAutowiringMetadata(String beanName, Class beanType) {  " 
            + getFindAutowiringMetadataCall(ctClass, cp) + "}", ctClass));
    
    // Only reloadable bean types are checked. oldCache is updated only when both the old and the
    // fresh metadata are JrInjectionMetadata and hasChanged reports a difference. A missing old
    // entry (null) leaves oldCache unchanged.
    ctClass.addMethod(CtNewMethod.make("public void checkAndReloadInjectionMetadata(RootBeanDefinition beanDefinition, Class beanType, String beanName) {"
            + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"Spring#cacheAndCompareInjectionMetadata\");"
            + "  try {"
            + "    if (ReloaderFactory.getInstance().isReloadableClass(beanType)) {"
            + "      InjectionMetadata metadata = jrFindAutowiringMetadata(beanName, beanType);"
            + "      InjectionMetadata old = oldCache.get(" + beanID + ");"
            + "      if (old instanceof JrInjectionMetadata && metadata instanceof JrInjectionMetadata) {"
            + "        if (InjectionMetadataCompareUtil.hasChanged((JrInjectionMetadata)old, (JrInjectionMetadata)metadata)) {"
            + "          oldCache.put(" + beanID + ", metadata);" 
            + "        }"
            + "      }"
            + "    }"
            + "  } finally {"
            + "    sw.stop();"
            + "  }}"
            , ctClass));

    // Runs the same check before population, using the bean's runtime class as the type.
    ctClass.addMethod(CtNewMethod.make("public void beforePopulateBean(RootBeanDefinition beanDefinition, Object bean, String beanName) {  checkAndReloadInjectionMetadata(beanDefinition, bean.getClass(), beanName);}", ctClass));

    try {
      // Each findAutowiringMetadata call inside postProcessMergedBeanDefinition is preceded by the
      // check. $_ = $proceed($$) then makes the original call with its original arguments and
      // keeps its result.
      ctClass.getDeclaredMethod("postProcessMergedBeanDefinition").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("findAutowiringMetadata")) {
            m.replace("checkAndReloadInjectionMetadata(beanDefinition, beanType, beanName);$_ = $proceed($$);");
          }
        }
      });
    }
    catch (NotFoundException ex) {
      // Without this method only the hook is lost; the other added methods remain.
      LoggerFactory.getLogger("Spring").warn("AutowiredAnnotationBeanPostProcessor.postProcessMergedBeanDefinition(..) missing, ignore. Assuming Spring 2.5.0.");
    }
  }

  // Tries (String, Class, PropertyValues) first, passing null for the third argument, then
  // (String, Class). If neither exists, it falls back to the Class-only call with beanType ($2).
  // That fallback is not checked here, so a missing method surfaces when the returned source is
  // compiled.
  private String getFindAutowiringMetadataCall(CtClass ctClass, ClassPool cp) {
    try {
      ctClass.getDeclaredMethod("findAutowiringMetadata", new CtClass[]{
          cp.get(String.class.getName()), cp.get(Class.class.getName()), cp.get("org.springframework.beans.PropertyValues")
      });
      return "return findAutowiringMetadata($1, $2, null);";
    }
    catch (NotFoundException ex) {
      try {
        ctClass.getDeclaredMethod("findAutowiringMetadata", new CtClass[]{
            cp.get(String.class.getName()), cp.get(Class.class.getName())
        });
        return "return findAutowiringMetadata($1, $2);";
      }
      catch (NotFoundException e) {
        return "return findAutowiringMetadata($2);";
      }
    }
  }

  // Returns the first declared name from the list. If none is declared, the last NotFoundException
  // is rethrown and process fails.
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (String cacheField : cacheFields) {
      try {
        CtField metadataField = ctClass.getDeclaredField(cacheField);
        return metadataField.getName();
      }
      catch (NotFoundException e) {
        exception = e;
      }
    }
    throw exception;
  }
}
