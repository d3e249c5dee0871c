// Stands in for the FenreNor framework: HtmlUnit helpers for the tests.
package org.fenrenor.tests;

import com.gargoylesoftware.htmlunit.*;
import com.gargoylesoftware.htmlunit.html.*;

import junit.framework.*;

public class HtmlUnitUtils {

	/** The path of the page's URL ends with uri: "/XavaPro/m/SignIn" and "m/SignIn" both match .../XavaPro/m/SignIn. */
	public static void assertPageURI(HtmlPage page, String uri) {
		String path = page.getUrl().getPath();
		Assert.assertTrue(path + " does not end with " + uri, path.endsWith(uri));
	}

	public static void assertElementExists(HtmlPage page, String id) {
		Assert.assertNotNull(id + " not found", page.getElementById(id));
	}

	public static void assertElementNotExist(HtmlPage page, String id) {
		Assert.assertNull(id + " must not exist", page.getElementById(id));
	}

	public static BrowserVersion getBrowser(String userAgent) {
		return new BrowserVersion.BrowserVersionBuilder(BrowserVersion.CHROME).setUserAgent(userAgent).build();
	}

	public static BrowserVersion getAndroidBrowser() {
		return getBrowser("Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.71 Mobile Safari/537.36");
	}

	/** The first anchor whose href ends with the given one, so relative and absolute hrefs both match. */
	public static HtmlAnchor getAnchor(HtmlPage page, String href) {
		for (HtmlAnchor anchor: page.getAnchors()) if (anchor.getHrefAttribute().endsWith(href)) return anchor;
		throw new ElementNotFoundException("a", "href", href);
	}

}
