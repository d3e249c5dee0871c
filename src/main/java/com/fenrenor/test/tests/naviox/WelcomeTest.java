/*
 * Opens the application root and checks that the welcome page shows its heading and no sign-in
 * fields. After its first button is clicked and the AJAX request finishes, the heading is gone and
 * the user and password fields are present.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import org.fenrenor.util.XavaException;

public class WelcomeTest extends NaviOXTestBase {

	
	public WelcomeTest(String nameTest) {
		super(nameTest, "SignIn");
	}
	
	public void testWelcome() throws Exception {
		assertTrue(getHtml().contains("Professional features for your FenreNor applications")); 
		assertNotExists("user");
		assertNotExists("password");		
		HtmlElement button = getHtmlPage().getBody().getElementsByAttribute("input", "type", "button").get(0);
		button.click();
		waitAJAX();
		assertFalse(getHtml().contains("Professional features for your FenreNor applications")); 
		assertExists("user");
		assertExists("password");
	}
	
	/**
	 * Points at the context root instead of a module URL, so the test starts on the welcome page.
	 */
	@Override
	protected String getModuleURL() throws XavaException {
		return "http://" + getHost() + ":" + getPort() + getContextPath(); 
	}
}
