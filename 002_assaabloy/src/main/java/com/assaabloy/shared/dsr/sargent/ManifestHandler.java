package com.assaabloy.shared.dsr.sargent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the module's version and build number from the manifest of the jar it is loaded from
 * (Implementation-Version and Implementation-Build). Both are null when the module runs from
 * class folders.
 */
public class ManifestHandler {

	private static final Logger LOGGER = LogManager.getLogger(ManifestHandler.class);

	private final Manifest manifest = readManifest();

	public String getImplementationVersion() {
		return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
	}

	public String getImplementationBuild() {
		return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Build");
	}

	private static Manifest readManifest() {
		String classFile = ManifestHandler.class.getSimpleName() + ".class";
		URL url = ManifestHandler.class.getResource(classFile);
		if (url == null || !"jar".equals(url.getProtocol())) {
			return null;
		}
		String jar = url.toString().substring(0, url.toString().indexOf("!/") + 2);
		try (InputStream in = new URL(jar + "META-INF/MANIFEST.MF").openStream()) {
			return new Manifest(in);
		} catch (IOException e) {
			LOGGER.warn("No manifest in " + jar, e);
			return null;
		}
	}
}
