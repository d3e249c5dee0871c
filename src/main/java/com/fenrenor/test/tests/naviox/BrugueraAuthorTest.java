package com.fenrenor.test.tests.naviox;

import org.fenrenor.tests.ModuleTestBase;
import org.fenrenor.util.Strings;

public class BrugueraAuthorTest extends ModuleTestBase {
	
	public BrugueraAuthorTest(String nameTest) {
		super(nameTest, "Author");
	}

	/**
	 * Logging in through the organization URL must land on a module of Bruguera, never on SignIn
	 * or the welcome page.
	 */
	public void testOrganizationRootURL() throws Exception {
		login("admin", "morta");
		String url = getHtmlPage().getWebResponse().getWebRequest().getUrl().toString();
		// Dropping the last token removes the module name, so any module under the organization
		// passes.
		assertEquals("http://localhost:8080" + getContextPath() + "o/Bruguera/m/", Strings.noLastToken(url, "/")); // URL without last token
		assertNotEquals("The module cannot be SignIn", "http://localhost:8080" + getContextPath() + "o/Bruguera/m/SignIn", url);
		assertTrue(getHtmlPage().getElementById("application_name").asText().startsWith("XavaPro"));
		assertTrue(getHtmlPage().getElementById("organization_name").asText().startsWith("Bruguera")); // Organization name in the header  
		assertFalse(getHtmlPage().asText().contains("Welcome to XavaPro")); // We can not start in the welcome page
	}
		
	protected String getModuleURL() {
		return "http://" + getHost() + ":" + getPort() + getContextPath() + "o/Bruguera"; // We change the module URL to access to the right organization
	}
	
}
