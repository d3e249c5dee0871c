/*
 * Reads the NaviOX menu from the current HtmlUnit page. Rows are found by CSS class, and module
 * names come from row ids. Folder moves click a row or call naviox JavaScript, then wait for AJAX.
 * loginFailing signs in through SignIn and returns to the test's module.
 */
package com.fenrenor.naviox.tests;

import com.gargoylesoftware.htmlunit.html.HtmlElement;

import java.util.ArrayList;
import java.util.List;

import org.fenrenor.tests.ModuleTestBase;

/**
 * Adds the shell of NaviOX to the driver: the modules menu with its folders, and failing sign ins.
 */
public class NaviOXTestBase extends ModuleTestBase {

	public NaviOXTestBase(String testName, String moduleName) {
		super(testName, moduleName);
	}
	
	private List<HtmlElement> getMenuRows(String cssClass) {
		// Padding the class with spaces matches whole class names: " x module-row " contains "
		// module-row ", but "module-rows" would not.
		return getHtmlPage().getByXPath("//*[contains(concat(' ', normalize-space(@class), ' '), ' " + cssClass + " ')]");
	}
	
	private List<String> getModules() {
		List<String> modules = new ArrayList<>();
		// An id "Invoice_module" gives "Invoice"; only a trailing "_module" is removed.
		for (HtmlElement row: getMenuRows("module-row")) modules.add(row.getId().replaceFirst("_module$", ""));
		return modules;
	}
	
	protected void assertModulesCount(int count) {
		// The message lists the modules found, so a failure shows them.
		assertEquals(getModules().toString(), count, getModules().size());
	}
	
	protected void assertModule(int index, String module) {
		assertEquals(module, getModules().get(index));
	}
	
	protected void assertFoldersCount(int count) {
		assertEquals(count, getMenuRows("folder-row").size());
	}
	
	protected void assertFolderLabel(int index, String label) {
		assertEquals(label, getMenuRows("folder-row").get(index).asText().trim());
	}
	
	protected void assertFolderIcon(int index, String icon) {
		// The icon must be the exact class value "mdi mdi-<icon>", quotes included.
		assertTrue("Icon " + icon + " expected", getMenuRows("folder-row").get(index).asXml().contains("\"mdi mdi-" + icon + "\""));
	}
	
	protected void goFolder(int index) throws Exception {
		getMenuRows("folder-row").get(index).click();
		// Waits so later assertions see the menu the AJAX call rebuilt.
		waitAJAX();
	}
	
	protected void goFolder(String folderId) throws Exception {
		getHtmlPage().executeJavaScript("naviox.goFolder('" + folderId + "')");
		waitAJAX();
	}
	
	protected void goBack() throws Exception {
		getHtmlPage().executeJavaScript("naviox.goBack()");
		waitAJAX();
	}
	
	protected void assertModulesMenu() {
		assertNotNull("Modules menu expected", getHtmlPage().getElementById("modules_list_box"));
	}
	
	protected void assertNoModulesMenu() {
		assertNull("No modules menu expected", getHtmlPage().getElementById("modules_list_box"));
	}
	
	protected void loginFailing(String user, String password) throws Exception {
		loginFailing(user, password, null);
	}
	
	/**
	 * The sign in must leave the SignIn form on the page, with the given error when there is one.
	 */
	protected void loginFailing(String user, String password, String error) throws Exception {
		// The module under test is kept, so the test can return to it at the end.
		String module = getModule();
		selectModuleInPage("SignIn");
		setValue("user", user);
		setValue("password", password);
		execute("SignIn.signIn");
		// The user field still being there means the SignIn form stayed, so the sign in failed.
		assertExists("user");
		if (error != null) assertError(error);
		selectModuleInPage(module);
	}
	
}
