package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.fenrenor.phone.tests.PhoneTestBase;

import org.fenrenor.tests.HtmlUnitUtils;

/**
 * Opens TheDetails detail with the Android browser. The product reference there must be read-only
 * and offer neither create nor search.
 */
public class TheDetailsTest extends PhoneTestBase {

	public TheDetailsTest(String testName) {
		super(testName, "TheDetails");
	}
	 
	public void testGoBackWhenEnteringDirectlyToAModule() throws Exception {
		// This test emulates to have bookmarked a detail so it's like this tests are launched 
		
		login("admin", "admin");
		// Row 0 is the first record of the list.
		execute("List.viewDetail", "row=0"); 
		assertNoEditable("product.number");
		assertNoEditable("product.description");
		assertNoAction("Reference.createNew");
		assertNoAction("Reference.search");		
	}
	
	protected BrowserVersion getBrowserVersion() throws Exception {
		return HtmlUnitUtils.getAndroidBrowser();
	}

}
