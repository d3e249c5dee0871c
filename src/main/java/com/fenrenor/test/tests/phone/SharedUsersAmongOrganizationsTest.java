package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.ArrayList;
import java.util.List;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.tests.HtmlUnitUtils;
import org.fenrenor.util.XavaException;

/**
 * Runs the sign-in flows with sharedUsersBetweenOrganizations switched on, then switches it off
 * again. Every helper sets moduleURL before changeModule or resetModule, because getModuleURL
 * builds the address from it.
 */
public class SharedUsersAmongOrganizationsTest extends NaviOXTestBase {
	
	public SharedUsersAmongOrganizationsTest(String nameTest) {
		super(nameTest, "Organization");
		
	}
		
	/**
	 * Path relative to the context path. Null means the context root itself.
	 */
	private String moduleURL = "m/SignIn";
	/**
	 * Null keeps the base class browser. Once assertSignUpFromMobile sets it to Android, it stays
	 * Android for the rest of the test.
	 */
	private BrowserVersion browserVersion;
	private WebClient webClient;
	private HtmlPage htmlPage;

	
	/**
	 * The order is required. Each step relies on the state the previous one left, such as joined
	 * organizations or the Customer right. The last steps undo that state, so the test can run
	 * again.
	 */
	public void testSharedUsersAmongOrganizations() throws Exception {
		// Initially shared users is false
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__organization___id");		
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__user");		
		
		// With shared users on, sign-in asks only for the user and no longer for the organization.
		setSharedUsersBetweenOrganizations(true);
		HtmlUnitUtils.assertElementNotExist(getHtmlPage(), "ox_XavaPro_SignIn__organization___id");		
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__user");		
		
		assertJoinUserOrganizations();
		assertAddModulesJoinedRole();
		// This depends on assertAddModulesJoinedRole, which gives the joined role the one module
		// Bruguera shows here, Customers.
		assertIndexFromMobile();
		removeModulesJoinedRole();
		disjoinUserOrganizations();
		assertSignUpFromMobile();
		
		setSharedUsersBetweenOrganizations(false);
	}
	
	/**
	 * browserVersion must be set before resetModule so the new client uses the Android browser.
	 * Signing up from an organization URL ends in UserJoin. Removing "juan" lets a later run sign
	 * up again.
	 */
	public void assertSignUpFromMobile() throws Exception {
		moduleURL = "o/Bruguera/m/Seller";
		browserVersion = HtmlUnitUtils.getAndroidBrowser();
		resetModule();
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");
		selectModuleInPage("SignUp");
		setValue("userName", "juan"); 
		setValue("password", "juanillo");
		setValue("repeatPassword", "juanillo");
		execute("SignUp.signUp");
		selectModuleInPage("UserJoin");
		assertAction("UserJoin.join");
		removeUser("juan");		
	}
	
	protected BrowserVersion getBrowserVersion() throws Exception {
		if (browserVersion == null) return super.getBrowserVersion();
		return browserVersion;
	}
	

	private void setSharedUsersBetweenOrganizations(boolean value) throws Exception {
		moduleURL = "m/Configuration";
		changeModule("Configuration"); // We must change manually, because the menu might be different now
		login("admin", "admin"); // We change config
		// The current value must be the opposite of the new one. If an earlier run stopped after
		// enabling the option, this assertion fails.
		assertValue("sharedUsersBetweenOrganizations", value?"false":"true");
		setValue("sharedUsersBetweenOrganizations", value?"true":"false");
		execute("Configuration.save");
		assertNoErrors();
		logout();
		// Points back to SignIn, so the next module change lands on the sign-in page.
		moduleURL = "m/SignIn";
		changeModule("Index"); // We must change manually, because the menu might be different now
	}
	
	private void assertJoinUserOrganizations() throws Exception {
		login("user", "user");
		// The user has no joined organizations
		assertNoAction("DetailList.detailAndFirst");
		assertListRowCount(0);
		moduleURL = "o/Bruguera";
		changeModule("UserJoin");
		assertActions(new String[] { "UserJoin.join" });
		execute("UserJoin.join");
		// Module without menu
		String html = getHtml();
		assertTrue(html.contains("Sign out (user)"));
		assertTrue(html.contains("Bruguera - XavaPro - First steps"));
		assertNoModulesMenu();
		// Null gives the context root, which must redirect to m/Index.
		moduleURL = null;
		changeModule("Index");
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/Index");		
				
		moduleURL = "o/CreateSpaces";
		changeModule("UserJoin");
		assertActions(new String[] { "UserJoin.join" });
		execute("UserJoin.join");
		html = getHtml();
		assertTrue(html.contains("Sign out (user)"));		
		assertTrue(html.contains("Create Spaces - XavaPro - First steps"));
		assertFoldersCount(0); // Without menu
		assertModulesCount(2); // Without menu, but 2 modules
		// Now the user has 2 organizations joined
		moduleURL = "m/Index";
		changeModule("Index");
		// Each UserJoin.join above adds one row, so after two joins the list shows exactly 2
		// organizations.
		assertListRowCount(2);
		assertValueInList(0, "Bruguera");
		assertValueInList(1, "Create Spaces");
		
		logout();
	}

	private void assertAddModulesJoinedRole() throws Exception {
		// Add modules rights to role joined
		moduleURL = "o/Bruguera/m/Role";
		changeModule("Role");
		login("admin", "admin");
		// The row indexes depend on the test data: row 1 of the role list must be "joined" and row
		// 9 of the module list "Customer".
		assertListRowCount(4);
		assertValueInList(1, 0, "joined"); 
		execute("List.viewDetail", "row=1");
		assertCollectionRowCount("modulesRights", 0);
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		assertValueInList(9, 0, "Customer");
		execute("AddToModulesRights.add", "row=9");
		assertNoErrors();
		assertCollectionRowCount("modulesRights", 1);
		
		logout();
	}

	private void removeModulesJoinedRole() throws Exception {
		// Remove modules rights of role joined
		moduleURL = "o/Bruguera/m/Role";
		changeModule("Role");
		login("admin", "admin");
		assertListRowCount(4);
		assertValueInList(1, 0, "joined"); 
		execute("List.viewDetail", "row=1");
		assertCollectionRowCount("modulesRights", 1);
		// Row 0 is the only right, the Customer one added in assertAddModulesJoinedRole.
		execute("Collection.removeSelected", "row=0,viewObject=xava_view_modulesRights");
		assertNoErrors();
		assertCollectionRowCount("modulesRights", 0);
		
		logout();
	}
	
	private void removeUser(String userName) throws Exception { 
		resetPersistence();
		XPersistence.getManager().remove(User.find(userName));
		XPersistence.commit();
	}	
	
	/**
	 * First empties the organizations of "user" in the default schema. Then it removes the copy of
	 * "user" from each organization schema. Every resetPersistence commits the work before it, and
	 * the final commit saves the CreateSpaces removal.
	 */
	private void disjoinUserOrganizations() throws Exception {
		resetPersistence();
		User.find("user").setOrganizations(new ArrayList<>());
		resetPersistence();
		XPersistence.setDefaultSchema("Bruguera");		
		XPersistence.getManager().remove(User.find("user"));
		resetPersistence();
		XPersistence.setDefaultSchema("CreateSpaces");
		XPersistence.getManager().remove(User.find("user"));
		XPersistence.commit();
	}

	/**
	 * Commits before reset so pending changes are kept, then selects the "junit" persistence unit
	 * again.
	 */
	private void resetPersistence() throws Exception {
		XPersistence.commit();
		XPersistence.reset();
		XPersistence.setPersistenceUnit("junit");
	}	

	
	/**
	 * Uses its own Android WebClient from connect, not the base class page. The htmlPage field
	 * must be reassigned after every navigation.
	 */
	private void assertIndexFromMobile() throws Exception {
		connect("http://localhost:8080" + getContextPath() + "m/SignIn");
		login();
		assertTrue(
				htmlPage.getAnchorByHref(getContextPath() + "naviox/signOut.jsp?organization=").asXml().
					contains("mdi-arrow-left")
		);
		assertContent("Bruguera", "Create Spaces");
		// Enter in CreateSpaces		
		htmlPage.executeJavaScript("fenrenor.executeAction('XavaPro', 'Index', '', false, 'Organization.go', 'row=1')");
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		// After the AJAX navigation the current page is read again from the first window. Without
		// this, htmlPage would still be the organization list.
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage(); // to get the new html page world
		assertTrue(
				htmlPage.getAnchorByHref(getContextPath() + "m/Index").asXml().contains("mdi-arrow-left")
		);
		assertMobileModulesCount(2);
		assertMobileModule(0, "Authors");
		assertMobileModule(1, "Categories");			
		htmlPage = getAnchor(getContextPath() + "o/CreateSpaces/m/Author?init=true").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call								
		assertContent("Pedro Gomez Ruiz");		
		// See what happens when you click in "Change" to choose other module (from CreateSpaces)
		htmlPage = htmlPage.getAnchorByHref("../phone").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call								
		assertMobileModule(0, "Authors");
		assertMobileModule(1, "Categories");
		
		// Back to the organization modules and to organization selection
		htmlPage = htmlPage.getAnchorByHref(getContextPath() + "m/Index").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		// Enter in Bruguera
		htmlPage.executeJavaScript("fenrenor.executeAction('XavaPro', 'Index', '', false, 'Organization.go', 'row=0')");
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage(); // to get the new html page world
		assertTrue(
				htmlPage.getAnchorByHref(getContextPath() + "m/Index").asXml().contains("mdi-arrow-left")
		);
		assertMobileModulesCount(1);
		assertMobileModule(0, "Customers");			
		htmlPage = getAnchor(getContextPath() + "o/Bruguera/m/Customer?init=true").click();		
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call								
		assertContent("jUnit Customer");
		// See what happens when you click in "Change" to choose other module (from Bruguera)		
		htmlPage = htmlPage.getAnchorByHref("../phone").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call										
		assertMobileModule(0, "Customers");
		
		// Back to the main menu
		htmlPage = htmlPage.getAnchorByHref(getContextPath() + "m/Index").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call				
		assertContent("Bruguera", "Create Spaces");
		
		// We signing out from mobile => back to select organizations
		htmlPage = htmlPage.getAnchorByHref(getContextPath() + "naviox/signOut.jsp?organization=").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		connect("http://localhost:8080" + getContextPath() + "m/SignIn");
		login();
		assertContent("Bruguera", "Create Spaces");
		
		// We signing out from mobile => back to select organizations
		htmlPage = htmlPage.getAnchorByHref(getContextPath() + "naviox/signOut.jsp?organization=").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		webClient.close();
	}
	
		  
	private void connect(String url) throws Exception {
		if (webClient != null) webClient.close();
		webClient = new WebClient(HtmlUnitUtils.getAndroidBrowser()); 
		webClient.getOptions().setCssEnabled(false); 
		webClient.getOptions().setThrowExceptionOnScriptError(false); // We need this to avoid page loading halting on some scripts,		
		htmlPage = webClient.getPage(url);
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for all AJAX postponed load done 		
	}

	/**
	 * Always signs in as user/user, and only works on the SignIn module form.
	 */
	private void login() throws Exception { // Only for SignIn		 		
		HtmlForm form = htmlPage.getFormByName("ox_XavaPro_SignIn__form"); 		
		form.getInputByName("ox_XavaPro_SignIn__user").setValueAttribute("user");
		form.getInputByName("ox_XavaPro_SignIn__password").setValueAttribute("user");
		htmlPage.getHtmlElementById("ox_XavaPro_SignIn__SignIn___signIn").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the AJAX call
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage(); // to get the new html page world		
		if (!htmlPage.getElementsById("ox_XavaPro_SignIn__user").isEmpty()) { // The second time it fails, I don't know why
			Thread.sleep(500);			
			webClient.waitForBackgroundJavaScriptStartingBefore(10000); // To wait for the postponed onload load it appears (in error at least)
			htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage();
		}		
	}
	
	private void assertMobileModulesCount(int expected) throws Exception {
		// contains() also matches other classes whose name includes "module-name".
		List result = htmlPage.getByXPath("//div[contains(@class, 'module-name')]");
		int actual = result.size();
		assertEquals(expected, actual);
	}
	
	private void assertMobileModule(int row, String moduleName) { // Only for modules <div> based
		List<HtmlDivision> names = htmlPage.getByXPath("//div[contains(@class, 'module-name')]");
		assertEquals(moduleName, names.get(row).getTextContent().trim());
	}
	
	private void assertContent(String ... contents) {
		String htmlText = htmlPage.asText();
		for (String content: contents) {
			assertTrue(htmlText.contains(content));
		}
	}
	
	private HtmlElement getAnchor(String href) throws Exception {
		return HtmlUnitUtils.getAnchor(htmlPage, href);
	}
	
	/**
	 * Builds the address from host, port and context path, adding moduleURL only when it is not
	 * null.
	 */
	protected String getModuleURL() throws XavaException {
		if (this.moduleURL == null) {
			return "http://" + getHost() + ":" + getPort() + getContextPath();
		}
		else {
			return "http://" + getHost() + ":" + getPort() + getContextPath() + this.moduleURL;
		}
	}
		
}
