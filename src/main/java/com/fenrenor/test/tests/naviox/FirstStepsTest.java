/*
 * Loads the first-steps module page in a standalone HtmlUnit client and passes only if the
 * rendered page contains the module chooser prompt.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import junit.framework.TestCase;

import org.fenrenor.tests.ModuleTestBase;

public class FirstStepsTest extends TestCase {

	public FirstStepsTest(String testName) { 
		super(testName);
	}

	// We open the FirstSteps module and check that the module chooser is shown
	public void testFirstSteps() throws Exception {		
		WebClient webClient = new WebClient();
		try {
			// Failing status codes and script errors are not thrown, so the text assertion below
			// alone decides the outcome.
			webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
			webClient.getOptions().setThrowExceptionOnScriptError(false);
			webClient.getOptions().setCssEnabled(false);
			HtmlPage page = webClient.getPage("http://localhost:8080" + getContextPath() + "m/FirstSteps");
			webClient.waitForBackgroundJavaScriptStartingBefore(10000);
			assertTrue(page.asXml().contains("Choose a module"));
		}
		finally {
			webClient.close();
		}
	}

	private String getContextPath() {
		// The context path must end in a slash, because the module path is appended to it without
		// one.
		return ModuleTestBase.getXavaJUnitProperty("contextPath", "/XavaPro/");
	}
	
}
