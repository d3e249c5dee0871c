package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import org.fenrenor.tests.HtmlUnitUtils;

/**
 * Tests for the Organization module. Each test puts the data back as it found it, because later
 * tests expect that data. It reactivates CreateSpaces, resets its theme to black-and-white.css and
 * deletes León, España.
 */
public class OrganizationTest extends NaviOXTestBase {
	
	public OrganizationTest(String testName) {
		super(testName, "Organization");
	}

	/**
	 * Creates León, España from root. Modules, folders, rights and roles are copied from root, but
	 * only the admin user is. The test then deletes the organization and creates it again to check
	 * that the name can be reused.
	 */
	public void testCreateNewOrganization() throws Exception {		
		login("admin", "admin");	
		createLeonEspana();
		
		// The link to go the new organization		
		HtmlElement messages = getHtmlPage().getHtmlElementById("ox_XavaPro_Organization__messages_table"); 
		// The name "León, España" becomes the id "LeonEspana" in the link: the accents, the comma
		// and the space are dropped.
		assertFalse(messages.getElementsByAttribute("a", "href", getContextPath() + "o/LeonEspana").isEmpty());
		
		// Users in the root organization
		changeModule("User");
		assertListRowCount(2); // admin, user 
		execute("List.orderBy", "property=name");
		assertValueInList(0, 0, "admin");
		assertValueInList(1, 0, "user");
		
		// The new organization in its URL
		setModuleURL("o/LeonEspana/m/User"); 
		// Each change of module URL is followed by resetModule and a new login, because the new
		// URL starts a new session.
		resetModule();
		login("admin", "admin");
		assertEquals("XavaPro", getHtmlPage().getElementById("application_name").asText());
		assertEquals("León, España", getHtmlPage().getElementById("organization_name").asText());
		assertTrue(getHtmlPage().getElementById("module_header_left").asText().startsWith("León, España - XavaPro : Users"));
		// The dark.css theme chosen in createLeonEspana is the stylesheet the new organization
		// uses.
		assertTrue(getHtml().contains("<link href=\"/XavaPro/xava/style/dark.css"));
		assertModulesFoldersAndRightsCopiedFromRoot();
		assertNoExclusiveAdminRootModulesInMenu();
		// The root has admin and user, but only admin exists in the new organization.
		assertListRowCount(1);
		assertValueInList(0, 0, "admin");

		changeModule("Role"); 
		setModuleURL("o/LeonEspana/m/Role");
		resetModule();
		login("admin", "admin");
		assertListRowCount(3);     // admin, self sign up, user
		assertValueInList(0, 0, "admin");
		assertValueInList(1, 0, "self sign up");
		assertValueInList(2, 0, "user");		
		
		changeModule("Folder"); 
		setModuleURL("o/LeonEspana/m/Folder");
		resetModule();
		login("admin", "admin");
		assertListRowCount(5);
		assertValueInList(0, 0, "Admin");
		assertValueInList(0, 2, "ROOT");
		assertValueInList(1, 0, "CRUDs");
		assertValueInList(1, 2, "Invoicing");
		assertValueInList(2, 0, "Invoicing");
		assertValueInList(2, 2, "ROOT");
		assertValueInList(3, 0, "ROOT");
		assertValueInList(3, 2, "");
		assertValueInList(4, 0, "Util");
		assertValueInList(4, 2, "Invoicing");

		// Exclusive root data only visible in root organization
		changeModule("Region"); 
		setModuleURL("o/LeonEspana/m/Region");
		resetModule();
		login("admin", "admin");
		
		setValue("name", "North");
		execute("CRUD.save");
		assertNoErrors();
		
		execute("Mode.list");
		// Only the region just saved is listed, with id 1, because root's regions are not visible
		// here.
		assertListRowCount(1);
		assertValueInList(0, 0, "1");
		assertValueInList(0, 1, "North");	
		assertFolderLabel(0, "Admin"); // For test this exclusive root feature	
		assertFolderIcon(0, "account-multiple"); // For test this exclusive root feature	
		
		// Exclusive root data always visible in root organization
		setModuleURL("m/Region");
		resetModule();
		login("admin", "admin");
		// Root still lists its own three regions, and North is not among them.
		assertListRowCount(3);
		assertValueInList(0, 0, "1");
		assertValueInList(0, 1, "West");	
		assertValueInList(1, 0, "2");
		assertValueInList(1, 1, "East");	
		assertValueInList(2, 0, "3");
		assertValueInList(2, 1, "South");
		
		// Back to root organization (without /LeonEspana in the URL) and delete León organization
		changeModule("Organization");
		// A null module URL returns to root, without /o/LeonEspana.
		setModuleURL(null);
		resetModule();
		login("admin", "admin");
		deleteLeonEspana();
		
		// The module is gone
		changeModule("User");
		setModuleURL("o/LeonEspana/m/User");
		// The page is fetched directly because a deleted organization answers with an HTTP 500
		// page.
		HtmlPage page = getWebClient().getPage(getModuleURL());
		assertTrue(page.asXml().contains("HTTP Status 500")); 
		
		// And we create León again to ensure there are no conflicts
		setModuleURL(null); 
		changeModule("Organization");
		resetModule();
		login("admin", "admin");
		createLeonEspana();
		// createLeonEspana leaves the detail view, and deleteLeonEspana needs the list to filter
		// it.
		execute("Mode.list");
		deleteLeonEspana();
	}
	
	public void testDeactivateOrganization() throws Exception {
		// Now we have Bruguera, CreateSpaces
		selectModuleInPage("SignIn");
		// The empty pair is the blank option of the organization chooser.
		String [][] allOrganizations = { { "", "" }, { "Bruguera", "Bruguera" }, { "CreateSpaces", "Create Spaces" }};
		assertValidValues("organization.id", allOrganizations);
	  
		selectModuleInPage("Organization");
		login("admin", "admin");
		
		// We deactivate CreateSpaces organization
		execute("List.viewDetail", "row=1");
		setValue("active", "false");
		execute("Organization.modify");
		assertNoErrors();

		// Only Bruguera is in the organization chooser 
		logout();
		selectModuleInPage("SignIn");
		String [][] activeOrganizations = { { "", "" }, { "Bruguera", "Bruguera" } };
		assertValidValues("organization.id", activeOrganizations);

		// We cannot access to inactive organization
		setModuleURL("o/CreateSpaces/m/User");
		resetModule();
		loginFailing("admin", "create", "Organization deactivated");
		
		// We reactivate it, back to initial configuraction
		setModuleURL(null); 
		resetModule();
		login("admin", "admin");
		execute("List.viewDetail", "row=1");
		setValue("active", "true");
		execute("Organization.modify");
		assertNoErrors();
		logout();
		selectModuleInPage("SignIn");
		assertValidValues("organization.id", allOrganizations);
		
		setModuleURL("o/CreateSpaces/m/User");
		resetModule();
		login("admin", "create");
	}
	
	/**
	 * The theme chooser appears only when the organization has no theme of its own, as with
	 * Bruguera.
	 */
	public void testThemeByOrganization() throws Exception {
		// Bruguera uses the default blue theme (which is not set in the organization), but CreateSpaces don't
		setModuleURL("o/Bruguera");
		resetModule();
		login("admin", "morta");
		assertTrue(getHtml().contains("<div id=\"theme_chooser\">"));
				
		logout();
		setModuleURL("o/CreateSpaces"); 		
		resetModule();
		login("admin", "create");
		String html = getHtml();		
		assertFalse(html.contains("<div id=\"theme_chooser\">")); 
		assertTrue(html.contains("<link href=\"/XavaPro/xava/style/black-and-white.css")); 
		assertFalse(html.contains("<link href=\"/XavaPro/xava/style/blue.css")); // Not fallback theme blue.css because organization define its ovn
		
		// Back to organization chooser
		logout(); 
		setModuleURL(null); 
		resetModule();
		login("admin", "admin");
		assertValueInList(0, "name", "Bruguera");
		assertValueInList(0, "theme", "");
		assertValueInList(1, "name", "Create Spaces");
		assertValueInList(1, "theme", "Black and white"); // The default value for the theme, and set in the database
		
		execute("List.viewDetail", "row=1");
		assertValue("name", "Create Spaces");
		assertValue("theme", "black-and-white.css"); // The default value for the theme CSS, and set in the database
		
		// We change the theme in the Organization setup
		String[][] themes = { { "", "" }, { "terra.css", "Terra"}, { "light.css", "Light" }, { "dark.css", "Dark" }, { "black-and-white.css", "Black and white" }, { "blue.css", "Blue" } };
		assertValidValues("theme", themes);
		setValue("theme", "blue.css");
		execute("Organization.modify");
		assertNoErrors();
		 
		logout(); 
		setModuleURL("o/CreateSpaces"); 
		resetModule();
		
		login("admin", "create");
		html = getHtml();
		assertTrue(html.contains("<link href=\"/XavaPro/xava/style/blue.css")); 
		assertFalse(html.contains("<link href=\"/XavaPro/xava/style/black-and-white.css"));
		
		// Back to organization chooser and initial state of test
		logout(); 
		setModuleURL(null); 
		resetModule();
		
		login("admin", "admin");		
		assertValueInList(1, "name", "Create Spaces");
		assertValueInList(1, "theme", "Blue"); // We see it has changed		
		
		execute("List.viewDetail", "row=1");
		assertValue("name", "Create Spaces");
		assertValue("theme", "blue.css"); // We see the set value		
		
		// Reseting back to how was
		setValue("theme", "black-and-white.css");
		execute("Organization.modify");
		assertNoErrors();		
	}
	
	/**
	 * At top level the menu holds 2 folders and 2 modules. Invoicing contains "CRUD modules",
	 * which shows 6 modules and no folders. The two goBack calls return to the top level.
	 */
	private void assertModulesFoldersAndRightsCopiedFromRoot() throws Exception {
		assertFoldersCount(2);
		assertFolderLabel(0, "Admin");
		assertFolderLabel(1, "Invoicing");
		assertModulesCount(2);
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
		
		goFolder(1);
		assertFolderLabel(0, "CRUD modules");
		
		goFolder(0);
		assertFoldersCount(0);
		assertModulesCount(6);
		
		goBack();
		goBack();
	}
	
	private void deleteLeonEspana() throws Exception {
		// The "Le" filter on the first condition column matches only León, España.
		setConditionValues(new String [] { "Le" });
		execute("List.filter");
		execute("List.viewDetail", "row=0");
		assertValue("name", "León, España");
		// The url is "/o/" followed by the id.
		assertValue("url", "/o/LeonEspana");
		assertValue("theme", "dark.css");		
		execute("Organization.delete");
		assertMessage("Organization deleted");
	}
	
	private void createLeonEspana() throws Exception {
		execute("NewOnlyInList.new");
		setValue("name", "León, España");
		setValue("theme", "dark.css");
		execute("Organization.createNewOrganization");		
		assertMessage("León, España created and accessible on " + getContextPath()  + "o/LeonEspana");
	}
	
	
	/**
	 * Root's sign-in has an organization chooser, but an organization's own sign-in page does not.
	 */
	public void testOrganizationLink() throws Exception {	
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__organization___id");
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__user");
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__password");
		login("admin", "admin");
		
		execute("List.viewDetail", "row=0");
		assertValue("name", "Bruguera");
		assertValue("url", "/o/Bruguera");	
		
		HtmlElement link = getHtmlPage().getAnchorByHref(getContextPath() + "o/Bruguera");
		HtmlPage page = link.click();
		assertTrue(page.asText().contains("Bruguera - XavaPro - Sign in"));
		String url = page.getWebResponse().getWebRequest().getUrl().toString();  
		// The link lands on the organization's SignIn module.
		assertEquals("http://localhost:8080" + getContextPath() + "o/Bruguera/m/SignIn", url);

		// Waits for pending AJAX so the field checks see the final page.
		waitAJAX();
		HtmlUnitUtils.assertElementNotExist(page, "ox_XavaPro_SignIn__organization___id");
		HtmlUnitUtils.assertElementExists(page, "ox_XavaPro_SignIn__user");
		HtmlUnitUtils.assertElementExists(page, "ox_XavaPro_SignIn__password");
	}
	
	public void testNotShowSignInLink() throws Exception {
		assertEquals(false, isDisplayedLink("Sign in"));
		// isDisplayedLink matches substrings, so false here means no "Sign out" text of any kind.
		assertEquals(false, isDisplayedLink("Sign out"));
		login("admin", "admin");
		assertEquals(false, isDisplayedLink("Sign in"));
		assertEquals(true, isDisplayedLink("Sign out (admin)"));
		logout();
		assertEquals(false, isDisplayedLink("Sign in"));
		assertEquals(false, isDisplayedLink("Sign out"));
	}
	
	public void testShowSignInLink() throws Exception {
		selectModuleInPage("SignIn");
		execute("GoSignUp.signUp");
		assertEquals(true, isDisplayedLink("Sign in"));
		changeModule("FirstSteps");
		assertEquals(true, isDisplayedLink("Sign in"));
	}
		

	/**
	 * Substring match: "Sign out" also matches "Sign out (admin)".
	 */
	private boolean isDisplayedLink(String value) throws Exception {
		HtmlElement signInOut = getHtmlPage().getHtmlElementById("sign_in_out");
		return signInOut.asText().contains(value);
	}	
	
	/**
	 * Configuration and Organization exist only in root, so they must not appear in the
	 * organization's Admin folder. The menu is left inside that folder.
	 */
	private void assertNoExclusiveAdminRootModulesInMenu() throws Exception {		
		assertFolderLabel(0, "Admin");
		
		goFolder(0);
		assertModulesCount(7);
		assertFalse(getHtml().contains("/m/Configuration"));
		assertFalse(getHtml().contains("/m/Organization"));
	}

}
