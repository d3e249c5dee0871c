/*
 * Runs the inherited welcome-page tests unchanged, but with HtmlUnit emulating an Android browser.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import org.fenrenor.tests.HtmlUnitUtils;

public class WelcomeTest extends com.fenrenor.test.tests.naviox.WelcomeTest {
	
	public WelcomeTest(String nameTest) {
		super(nameTest);
	}
	
	protected BrowserVersion getBrowserVersion() throws Exception {
		return HtmlUnitUtils.getAndroidBrowser();
	}

}
