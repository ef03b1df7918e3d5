/*
 * Finds the classes of a package on the classpath, either in a folder or inside a jar, and creates
 * one instance of each class annotated with Component. Each instance is kept in two maps, one by
 * derived name and one by class. populateProperties and injectBeanNames only read those maps, so
 * they do nothing useful until instantinate has run. populateProperties wires Autowired fields
 * through setters, and injectBeanNames hands each BeanNameAware bean its key.
 */
package org.springframework.beans.factory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.stereotype.Component;

public class BeanFactory {

	/**
	 * Keyed by the derived bean name, so two classes with the same simple name in different
	 * packages share a key and the later one replaces the earlier.
	 */
	private Map<String, Object> singletons = new HashMap<String, Object>();
	/**
	 * Keyed by the concrete class. A lookup by a field's declared type finds an entry only when
	 * that type is exactly a registered class.
	 */
	private Map<Class<?>, Object> classes = new HashMap<Class<?>, Object>();
	
    private static final Pattern JAR_PATTERN_1 = Pattern.compile("file:(.*\\.jar)!\\/");
    /**
     * Group 1 is the jar path between "file:" and "!/", e.g. "jar:file:/app/lib.jar!/com/x" gives
     * "/app/lib.jar".
     */
    private static final Pattern JAR_PATTERN_2 = Pattern.compile("jar:file:(.*\\.jar)!\\/");

    public void instantinate(String basePackage) {
		try {
            String path = basePackage.replace('.', '/');
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            // Only the first resource URL for the path decides between jar and folder. If there is
            // none, nextElement throws, the catch below prints it, and nothing is registered.
            String jarArch = fromJar(classLoader.getResources(path).nextElement().toString());
            List<Class<?>> list = new ArrayList<Class<?>>();
            if (jarArch != null) {
                list = getClassesListFromJar(jarArch, path);
            } else {
                list = getClassesListFromDir(path);
            }

            for (Class<?> clazz : list) {
			if(clazz != null && clazz.isAnnotationPresent(Component.class)){
		    // This needs an accessible no-argument constructor. A class that cannot be made is
		    // printed and left unregistered; the later classes still are.
		    Object obj;
		    try {
			obj = clazz.newInstance();
		    } catch (Exception ex) {
			ex.printStackTrace();
			continue;
		    }
		    String varName = clazz.getSimpleName();
		    // The name is the simple name with its first letter lowercased, e.g. MyService becomes
		    // "myService".
		    singletons.put(varName.substring(0, 1).toLowerCase()+varName.substring(1), obj);
		    classes.put(clazz, obj);
		}
            }
        } catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    // Returns the jar file path if the resource URL points into a jar, otherwise null.
    private String fromJar(String p) {
        Matcher m1 = JAR_PATTERN_1.matcher(p);
        Matcher m2 = JAR_PATTERN_2.matcher(p);
        if (m1.find())
            return m1.group(1);
        if (m2.find())
            return m2.group(1);
        return null;
    }
    
    private List<Class<?>> getClassesListFromDir(final String path) {
        List<Class<?>> list = new ArrayList<Class<?>>();
        try {
            final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            final Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                // If a URL cannot be turned into a file, the exception ends the whole scan and the
                // classes found so far are returned.
                final File dir = new File(urls.nextElement().toURI());
                String fName = "";
                String cName = "";
                String packagePath = path.replace('/', '.');
                // Only direct children are read, so subpackages are skipped here, unlike in the
                // jar scan.
                for (File f : dir.listFiles()) {
                    fName = f.getName();
                    if (fName.endsWith(".class") && !f.isDirectory()) {
                        // Drops the extension, e.g. "Foo$Bar.class" becomes "Foo$Bar", which
                        // Class.forName accepts as a binary name.
                        cName = fName.substring(0, fName.lastIndexOf('.'));
                        // A class that fails to load aborts the rest of the scan, because the
                        // catch sits outside the loop.
                        list.add(Class.forName(packagePath + "." + cName));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    private List<Class<?>> getClassesListFromJar(String jar, final String path) {
        List<Class<?>> list = new ArrayList<Class<?>>();
        try (JarFile jarFile = new JarFile(new File(new URI("file:" + jar)))) {
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                String cName = "";
                // This is a prefix match on the package folder, so entries in subpackages are included.
                if (je.getName().startsWith(path + "/") && je.getName().endsWith(".class")) {
                    try {
                        cName = je.getName().replace('/','.');
                        // "com/x/Foo.class" becomes "com.x.Foo".
                        cName = cName.substring(0, cName.lastIndexOf('.'));
                        // The catch is per entry, so one class that fails to load is skipped and
                        // the scan goes on.
                        list.add(Class.forName(cName));
                    } catch (Exception c) {
                        c.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
		public Object getBean(String beanName){
			// Returns null for an unknown name.
			return singletons.get(beanName);
		}
		public void populateProperties(){
			for(Object object : singletons.values()){
				// getDeclaredFields leaves out inherited fields, so Autowired fields in
				// superclasses are not filled.
				for(Field field : object.getClass().getDeclaredFields()){
					if(field.isAnnotationPresent(Autowired.class)){
						if(classes.containsKey(field.getType())){
							try{
							String name = field.getName(); 
							// For a field named "service" this gives "setService". The setter must
							// be declared in the bean's own class and take exactly the field type.
							String setterName = "set"+name.substring(0, 1).toUpperCase()+name.substring(1);
							Method m = object.getClass().getDeclaredMethod(setterName, field.getType());
							// The registered instance is shared, so every bean that asks for a
							// type gets the same object.
							m.invoke(object, classes.get(field.getType()));
							} catch (Exception e){e.printStackTrace();}
						}
					}
				}
			}
		}
		public void injectBeanNames(){
			for(String beanName : singletons.keySet()){
				Object bean = singletons.get(beanName);
				if(bean instanceof BeanNameAware){
					((BeanNameAware)bean).setBeanName(beanName);
				}
			}
		}
	}
