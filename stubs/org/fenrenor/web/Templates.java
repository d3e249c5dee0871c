// Stands in for the FenreNor framework: fills the HTML templates of the pages with values and labels.
package org.fenrenor.web;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

public class Templates {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}");

	/** The template /templates/{name}.html, each ${name} replaced by its value, or else by its label. */
	public static String render(String name, Map<String, String> values) {
		try (InputStream in = Templates.class.getResourceAsStream("/templates/" + name + ".html")) {
			if (in == null) throw new FileNotFoundException("/templates/" + name + ".html");
			Matcher matcher = VARIABLE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String value = values.get(matcher.group(1));
				matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : Labels.get(matcher.group(1))));
			}
			return matcher.appendTail(result).toString();
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

}
