/*
 * Checks the module menu's visibility rules: how the unrestricted and hidden flags on the Author
 * module change the modules listed and the start button, and the name and description shown for a
 * module. The start button counts as shown when an element with id show_modules exists; HtmlUnit's
 * lookup throws ElementNotFoundException otherwise, and that exception is read as false. Each test
 * that flips a flag sets it back before ending, so the module data is left as found.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.tests.NaviOXTestBase;

public class ModuleTest extends NaviOXTestBase {
	
	public ModuleTest(String testName) {
		super(testName, "Module");		
	}

	
	public void testUnrestrictedModules() throws Exception { 
		assertModulesCount(0);
		assertNoStartButton();
		login("admin", "admin");
		assertModulesCount(2);
		assertStartButton();
		execute("List.orderBy", "property=name");
		assertValueInList(0, 0, "Author"); 
		execute("Mode.detailAndFirst"); 
		assertValue("name", "Author"); 
		// Marking Author unrestricted makes it listed even when logged out: after logout the
		// folder shows just this one module, and the start button is present.
		setValue("unrestricted", "true");
		
		execute("CRUD.save");
		logout();
		assertStartButton();
		
		// Requires that nothing be logged in, since it asserts an empty module list before and
		// after the first folder change.
		goCRUDFolder(); 
		assertModulesCount(1);
		assertModule(0, "Author");		
		
		login("admin", "admin");
		assertModulesCount(6);
		assertStartButton();
		execute("Mode.detailAndFirst"); 
		assertValue("name", "Author"); 
		setValue("unrestricted", "false");
		execute("CRUD.save");
		logout();
		assertModulesCount(0);
		assertNoStartButton();
	}
	
	private void assertStartButton() {
		assertTrue(startButtonShown());
	}
	
	private void assertNoStartButton() {
		assertFalse(startButtonShown());
	}
	
	private boolean startButtonShown() {
		try {
			getHtmlPage().getHtmlElementById("show_modules");
			return true;
		}
		catch (ElementNotFoundException ex) {
			return false;
		}
	}

	public void testHiddenModules() throws Exception {
		goCRUDFolder(); 
		login("admin", "admin");
		assertModulesCount(6);
		assertModule(0, "Author");
		
		execute("List.orderBy", "property=name");
		assertValueInList(0, 0, "Author"); 				
		execute("Mode.detailAndFirst"); 
		assertValue("name", "Author");
		// Hiding Author drops the logged-in count from 6 to 5 and shifts the rest up, so Customer
		// becomes first.
		setValue("hidden", "true");
		execute("CRUD.save");
		logout();
				
		goCRUDFolder();		
		login("admin", "admin");
		assertModulesCount(5);
		assertModule(0, "Customer");
		assertModule(1, "Category");
		assertModule(2, "Product");
		assertModule(3, "Seller");
		assertModule(4, "TheDetails");
		
		execute("Mode.detailAndFirst"); 
		assertValue("name", "Author"); 
		setValue("hidden", "false");
		execute("CRUD.save");
		logout();
		
		goCRUDFolder();		
		login("admin", "admin");
		assertModulesCount(6);
		assertModule(0, "Author");		
	}
	
	public void testNameAndDescriptionInLeftMenu() throws Exception { 
		login("admin", "admin");
		assertModuleNameAndDescription("AuthorCompanyB", "Authors company B", "Create and manage authors of company Alrev\u00e9s");
		assertModuleNameAndDescription("InvoiceNoSections", "Invoice no sections", "");
	}
	
	private void assertModuleNameAndDescription(String module, String expectedName, String expectedDescription) {
		// Each menu entry's element id is the module name plus "_module". The name and description
		// are single divs inside it, matched by class.
		HtmlElement moduleRow = getHtmlPage().getHtmlElementById(module + "_module");
		HtmlElement name = moduleRow.getOneHtmlElementByAttribute("div", "class", "module-name");							
		assertEquals(expectedName, name.asText());
		HtmlElement description = moduleRow.getOneHtmlElementByAttribute("div", "class", "module-description");										
		assertEquals(expectedDescription, description.asText());
	}
	
	private void goCRUDFolder() throws Exception {
		assertModulesCount(0);
		goFolder("4028804a51d07f2b0151d085d42b0001");
		assertModulesCount(0);
		goFolder("4028804a51d07f2b0151d086b3840002");
	}
		
	
}
