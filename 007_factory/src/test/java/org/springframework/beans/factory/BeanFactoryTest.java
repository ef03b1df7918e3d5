/*
 * Checks BeanFactory's package scan against the components of example.factory.beans and
 * factorytest.beans, calling instantinate, then populateProperties, then injectBeanNames in that
 * order. Two tests run the scan in this JVM and read the registered beans back by name. The other
 * two copy the main classes and JarScan into a folder, or into a jar whose path may hold a space.
 * They then run JarScan in a fresh JVM with only that folder or jar on its class path and compare
 * the single line it prints.
 */
package org.springframework.beans.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.factory.FactoryExample;
import factorytest.beans.Audit;

class BeanFactoryTest {

	@Test
	void scansInjectsAndNamesTheComponentsOfAPackage() {
		BeanFactory factory = new BeanFactory();
		factory.instantinate("example.factory.beans");
		factory.populateProperties();
		factory.injectBeanNames();
		assertNotNull(factory.getBean("userDao"));
		// dao=user1 shows that populateProperties set the UserDao, and name=userService shows that
		// injectBeanNames ran after it.
		assertEquals("UserService[name=userService, dao=user1]", factory.getBean("userService").toString());
		// Counter, which cannot be made, is left out
		assertNull(factory.getBean("counter"));
	}

	@Test
	void injectsOnlyThroughPublicSettersOfRegisteredTypes() {
		BeanFactory factory = new BeanFactory();
		factory.instantinate("factorytest.beans");
		// factorytest.beans is scanned first, so UserDao is registered by the time
		// populateProperties runs. Audit.userDao still stays null because its only setter is
		// private, and label stays null because String is not a registered type.
		factory.instantinate("example.factory.beans");
		factory.populateProperties();
		Audit audit = (Audit) factory.getBean("audit");
		assertNull(audit.userDao);
		assertNull(audit.label);
		// helper has no @Component. Sibling's package only shares a name prefix with
		// example.factory.beans, so neither scan registers either of them.
		assertNull(factory.getBean("helper"));
		assertNull(factory.getBean("sibling"));
	}

	@Test
	void scansAJarWithoutSiblingPackages(@TempDir Path dir) throws Exception {
		// Sibling is packed into this jar, so the trailing null shows the jar scan does not take
		// example.factory.beansx for a subpackage.
		assertEquals("UserService[name=userService, dao=user1] null", scan(jar(dir.resolve("beans.jar")).getPath()));
	}

	@Test
	void scansAFolderAndAJarWhosePathsHoldASpace(@TempDir Path dir) throws Exception {
		Path classes = dir.resolve("a b");
		Path root = Path.of(FactoryExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<Path> files = Files.walk(root)) {
			// The walk is depth-first pre-order and starts at root itself, whose empty relative
			// path makes the first copy create the "a b" folder. Copying a directory only creates
			// it empty, so each parent exists before its files arrive.
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, classes.resolve(root.relativize(p).toString()));
			}
		}
		Path tests = Path.of(BeanFactoryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// JarScan is among the test classes, so it is copied in alone, and this folder holds
		// neither Sibling nor Counter.
		Files.copy(tests.resolve("factorytest/JarScan.class"), Files.createDirectories(classes.resolve("factorytest")).resolve("JarScan.class"));
		assertEquals("UserService[name=userService, dao=user1] null", scan(classes.toString()));
		assertEquals("UserService[name=userService, dao=user1] null", scan(jar(dir.resolve("a b.jar")).getPath()));
	}

	private static File jar(Path file) throws Exception {
		File jar = file.toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Directory entries too: the class loader finds the package in the jar through them.
			Path root = Path.of(FactoryExample.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			try (Stream<Path> files = Files.walk(root)) {
				// Root is left out because its relative name is empty and would give an entry
				// named "/".
				for (Path p : (Iterable<Path>) files.filter(f -> !f.equals(root))::iterator) {
					// Jar entry names use '/' whatever the platform's separator is.
					String name = root.relativize(p).toString().replace(File.separatorChar, '/');
					out.putNextEntry(new JarEntry(Files.isDirectory(p) ? name + "/" : name));
					if (Files.isRegularFile(p)) {
						out.write(Files.readAllBytes(p));
					}
				}
			}
			// The test classes hold example.factory.beansx, whose name starts with the scanned path.
			Path tests = Path.of(BeanFactoryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Only these two test classes go in, so the jar holds no Counter and no
			// factorytest.beans components.
			for (String name : new String[] { "example/factory/beansx/Sibling.class", "factorytest/JarScan.class" }) {
				out.putNextEntry(new JarEntry(name));
				out.write(Files.readAllBytes(tests.resolve(name)));
			}
		}
		return jar;
	}

	private static String scan(String classPath) throws Exception {
		// This starts the same Java runtime as the tests. Its error output is merged in, so a
		// stack trace lands in the returned text and fails the comparison.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"factorytest.JarScan").redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child never blocks on a full pipe.
		// trim then drops println's line ending.
		String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return printed.trim();
	}
}
