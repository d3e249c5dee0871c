/*
 * Tests of organization URLs. After logging in to the Bruguera organization, another
 * organization's phone page must not show the module names. A URL that already names the
 * organization shows a sign-in form without an organization field.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.tests.NaviOXTestBase;

public class OrganizationTest extends NaviOXTestBase {
	
	public OrganizationTest(String testName) {
		super(testName, "Organization");
	}

	public void testChangeToOtherOrganization() throws Exception { 
		setModuleURL("o/Bruguera");
		resetModule();
		login("admin", "morta");
		assertTrue(getHtml().contains("Sign out (admin)"));
		setModuleURL("o/CreateSpaces/phone");				
		HtmlPage page = getWebClient().getPage(getModuleURL());
		String html = page.asXml();
		assertFalse(html.contains("Authors"));		
		assertFalse(html.contains("Categories"));
		assertFalse(html.contains("Customers"));
		assertFalse(html.contains("Invoices"));				
	}
	
	public void testDirectOrganizationAccess() throws Exception { 
		setModuleURL("o/Bruguera/phone");
		resetModule();
		selectModuleInPage("SignIn");
		// The organization comes from the URL, so the form asks only for user and password.
		assertNotExists("organization.id"); 
		assertExists("user");
		assertExists("password");
		assertAction("SignIn.signIn");
	}

}
