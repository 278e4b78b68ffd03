/*
 * A ResourceBundle.Control whose newBundle reads each language's properties file through a UTF-8
 * reader.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the language bundles as UTF-8 properties files.
 */
public final class LocaleResourceLoader extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// For base name "messages" and a German locale this gives "messages_de.properties"; dots
		// in the base name become slashes.
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		InputStream stream = loader.getResourceAsStream(resourceName);
		// Null tells the ResourceBundle lookup that this locale has no file, so it goes on to the
		// next candidate locale.
		if (stream == null) {
			return null;
		}
		try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			return new PropertyResourceBundle(reader);
		}
	}
}
