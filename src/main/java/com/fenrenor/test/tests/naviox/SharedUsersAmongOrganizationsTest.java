package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.model.User;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.Collections;
import java.util.List;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.tests.HtmlUnitUtils;
import org.fenrenor.util.XavaException;

public class SharedUsersAmongOrganizationsTest extends NaviOXTestBase {
	
	/**
	 * Read by getModuleURL, so each navigation goes to whatever this holds at that moment; null
	 * means the context root, and values must not start with "/".
	 */
	private String moduleURL = "m/SignIn";
	
	public SharedUsersAmongOrganizationsTest(String name) { 
		super(name, "Organization"); 		
	}

	/**
	 * The steps run in sequence on shared server state. Each leaves the user signed out and its
	 * data removed, and the flag is turned off only if all of them pass.
	 */
	public void testSharedUsersAmongOrganizations() throws Exception {
		// Before sharing is enabled the sign-in form has an organization field.
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__organization___id"); // Organization is asked while users are not shared
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__user");        
		setSharedUsersBetweenOrganizations(true);
		HtmlUnitUtils.assertElementNotExist(getHtmlPage(), "ox_XavaPro_SignIn__organization___id"); // With shared users the organization is not asked
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "ox_XavaPro_SignIn__user");
		assertSharedUsersLoginInRoot();
		assertSharedUsersLoginInOrganization();
		assertSharedUsersCreatingUserFromOrganization();
		assertSharedUsersLogout();
		assertSharedUsersFromMobile();
		assertSharedUsersForceChangePassword();
		setSharedUsersBetweenOrganizations(false);		
	}
	
	/**
	 * Joining the same organization twice must leave exactly one membership.
	 */
	public void testUserJoinedMoreThanOnceToSameOrganization() throws Exception {
		setSharedUsersBetweenOrganizations(true);
		login("user", "user");
		assertListRowCount(0);
		// Joining happens through the organization URL, not through a module.
		moduleURL = "o/Bruguera";
		changeModule("UserJoin");
		execute("UserJoin.join");
		assertTrue(getHtml().contains("Bruguera - XavaPro - First steps"));
		// Null sends the next navigation to the context root.
		moduleURL = null;
		changeModule("Index");
		assertListRowCount(1);
		
		moduleURL = "o/Bruguera/m/UserJoin"; // Imagine the user joined again via email, clicking twice
		changeModule("UserJoin");
		assertActions(new String[] { "UserJoin.join" });
		execute("UserJoin.join");
		assertNoErrors();
		assertTrue(getHtml().contains("Bruguera - XavaPro - First steps"));
		moduleURL = null;
		changeModule("Index");
		assertListRowCount(1); // One organization, not 2
		
		logout(); // To avoid conflicts in next tests for session attributes
		
		clearOrganizations("user"); // To make the user free of organizations again for next execution of this test
		removeUser("Bruguera", "user"); // To make the organization free of users again for next execution of this test
		setSharedUsersBetweenOrganizations(false);
	}

	/**
	 * The user starts with no organizations. It joins Bruguera, then CreateSpaces; junit signs up
	 * and joins CreateSpaces; the sub-checks run; everything is then undone.
	 */
	private void assertSharedUsersLoginInRoot() throws Exception {
		login("user", "user");
		assertIndexLink();
		assertNoAction("DetailList.detailAndFirst"); // Due to no organization, the link in the organization name in list must be inactive, so no hand cursor
		assertListRowCount(0); // User has no organizations
		moduleURL = "o/Bruguera";
		changeModule("UserJoin");
		assertActions(new String[] { "UserJoin.join" });
		execute("UserJoin.join");
		String html = getHtml();
		assertTrue(html.contains("Sign out (user)")); // user is your user name
		assertFalse(html.contains("Sign in")); // Now signed in it tells you by your name
		assertTrue(html.contains("Bruguera - XavaPro - First steps")); // The organization name is in the title
		assertNoModulesMenu();
		moduleURL = null;
		changeModule("Index");
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/Index"); // Stay in root organization
		
		moduleURL = "o/CreateSpaces";
		changeModule("UserJoin");	
		assertJoinOrganization("user", "FirstSteps", "First steps");
		assertIndexLink(); // If you are authenticated from an organization, you also can go home
		moduleURL = "m/Index";
		changeModule("Index"); // Direct entry from browser's bar to root
		// Bruguera is listed before Create Spaces; rows 0 and 1 below depend on that.
		assertListRowCount(2); // User has two organizations now
		assertValueInList(0, "Bruguera");
		assertValueInList(1, "Create Spaces");
		logout();
		
		moduleURL = "m/SignUp";
		changeModule("SignUp");
		setValue("userName", "junit");
		setValue("password", "junit77");
		setValue("repeatPassword", "junit77");
		execute("SignUp.signUp");
		assertNoErrors();
		selectModuleInPage("Index"); // It's only root
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/Index"); // Stay in root organization
		assertListRowCount(0); // The new user has no organizations
		
		moduleURL = "o/CreateSpaces/m/Author";
		changeModule("UserJoin");
		assertActions(new String[] { "UserJoin.join" }); // Clicking on modules does not work, but manually entering a module URL works
		// The requested module URL is kept so joining continues to Author.
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/Author"); // For being able to continue to Author after joining
		assertTrue(getHtml().contains("Sign out (junit)")); // junit is your user name
		execute("UserJoin.join");
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/Author");
		html = getHtml();
		assertTrue(html.contains("Sign out (junit)")); // junit is your user name
		assertFalse(html.contains("Sign in")); // Now signed in it tells you by your name		
		assertTrue(html.contains("Create Spaces - XavaPro - Author")); // The organization name is in the title
		selectModuleInPage("Author");
		assertListRowCount(1); // Only one author in this organization
		assertValueInList(0, 0, "Ana Torres Gil");
		assertFoldersCount(0);
		assertModulesCount(2);
		
		logout(); // To avoid conflicts in next tests for session attributes
		
		assertIsolatedCurrentModuleForOrganization();
		
		assertWarnNoEmail(); // It depends on this one leaves the junit user without email now
		
		assertDisableUserInOrganization();
		
		assertRootModulesMenuNotAltered();
		
		// Memberships are cleared before users are removed.
		clearOrganizations("user"); // To make the user free of organizations again for next execution of this test
		clearOrganizations("junit"); 
		XPersistence.getManager().remove(User.find("junit"));
		removeUser("Bruguera", "user"); // To make the organization free of users again for next execution of this test
		// Both users are removed from the CreateSpaces schema in one call.
		removeUser("CreateSpaces", "user", "junit");
		// removeUser does not commit its own removals, so this commit makes them stick.
		XPersistence.commit();
	}
	
	private void assertRootModulesMenuNotAltered() throws Exception {
		login("user", "user");
		assertListRowCount(2);
		assertValueInList(0, "Bruguera");
		assertValueInList(1, "Create Spaces");
		assertRootModulesMenu();
		
		// Row 1 is Create Spaces, given the order asserted above.
		executeAction("Organization.go", "row=1"); // Go to CreateSpaces organization
		assertCreateSpacesModulesMenu();
		// Each organization remembers its last module, so the root menu must stay separate from
		// the CreateSpaces menu.
		changeModule("Index"); // There last module in CreateSpaces was left
		assertRootModulesMenu();
		
		executeAction("Organization.go", "row=1"); // Go to CreateSpaces organization
		assertCreateSpacesModulesMenu(); // So, not altered the last time
		changeModule("Index"); // There last module in CreateSpaces was left
		assertRootModulesMenu(); // So, still not altered
		
		logout();
	}
		
	private void assertCreateSpacesModulesMenu() {
		assertFoldersCount(0);
		assertModulesCount(2); assertModule(0, "Author"); assertModule(1, "Category"); 		
	}

	private void assertRootModulesMenu() {
		assertFoldersCount(2);
		assertFolderLabel(0, "Admin"); assertFolderLabel(1, "Invoicing");
		assertModulesCount(2); assertModule(0, "AuthorCompanyB"); assertModule(1, "InvoiceNoSections"); 
	}

	private void assertDisableUserInOrganization() throws Exception {
		login("admin", "admin");
		moduleURL = "o/CreateSpaces/m/User";
		changeModule("User");
		execute("List.orderBy", "property=name"); // If we don't sort by user name, it may fail because new users can be added preceding "admin" depending on encoding (UTF-8 vs ISO-8859-1)
		// After sorting by name, row 1 is junit and row 0 is admin.
		assertValueInList(1, 0, "junit");  // The second
		execute("List.viewDetail", "row=1");
		assertValue("name", "junit");
		// Deactivated only inside CreateSpaces; the root sign-in below must still work.
		setValue("active", "false");
		execute("User.save");
		assertNoErrors();
		logout();
		moduleURL = null;
		
		login("junit", "junit77");
		selectModuleInPage("Index"); // It's only root
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/Index"); // Stay in root organization
		String header = getHtmlPage().getElementById("module_header_left").asText();		
		// A header starting "XavaPro :" means no organization is loaded.
		assertTrue(header.startsWith("XavaPro :")); // The user does not belong to any organization now
		assertTrue(header.contains("My organizations"));

		moduleURL = "o/CreateSpaces/m/Author"; 
		// Requested straight from the web client rather than through changeModule.
		HtmlPage organizationPage = getWebClient().getPage(getModuleURL()); // We try to navigate directly to this organization as disabled user (joined before)
		HtmlUnitUtils.assertPageURI(organizationPage, "o/CreateSpaces/m/Author");
		// Still a member, but inactive, so access is refused with HTTP 403.
		assertEquals(403, organizationPage.getWebResponse().getStatusCode()); // But we get forbidden
		
		moduleURL = "m/Index"; // We try to navigate to the home page		
		HtmlPage indexPage = getWebClient().getPage(getModuleURL());
		HtmlUnitUtils.assertPageURI(indexPage, getContextPath() + "m/Index");
		header = getHtmlPage().getElementById("module_header_left").asText();
		assertTrue(header.startsWith("XavaPro :")); // It does not find the organization by URL and load the home page
		assertTrue(header.contains("My organizations"));
		
		logout();
	}

	private void assertWarnNoEmail() throws Exception {
		moduleURL = "o/CreateSpaces/m/Author"; 
		changeModule("Author"); // To check the Author list in this organization
		// Navigating before login makes the sign-in land on Author inside CreateSpaces.
		login("junit", "junit77");
		assertListRowCount(1);
		assertValueInList(0, 0, "Ana Torres Gil");
		logout();
		
		moduleURL = "m/SignIn"; 
		changeModule("Index"); // To be done with the modules history
		login("junit", "junit77"); // The junit user has no email, so we will have a warning 
		
		assertWarning("We have not your email yet, so you are not be able of recovering your password. Enter your email now");
		HtmlElement link = getHtmlPage().getAnchorByText("Enter your email now");
		link.click();		
		// The link loads the module asynchronously, so wait before selecting it.
		waitAJAX();
		selectModuleInPage("MyPersonalData");
		// After this save junit has an email, so later sign-ins give no warning.
		setValue("email", "junit@mail.example");
		execute("MyPersonalData.save");
		moduleURL = null;
		changeModule("Index");		
		assertNoWarnings(); // Now user has email, so warning is gone

		logout(); // To avoid conflicts in next tests for session attributes		
	}

	private void assertIsolatedCurrentModuleForOrganization() throws Exception {
		login("user", "user");
		moduleURL = "o/CreateSpaces";
		// FirstSteps is the organization's entry module.
		changeModule("FirstSteps");
		assertCurrentModule("CreateSpaces", "FirstSteps");
		moduleURL = "o/CreateSpaces/m/Author"; // Only for changing the current module to Author in this organization
		changeModule("Author");
		moduleURL = "o/CreateSpaces/m/Category"; // Only for changing the current module to Category in this organization
		changeModule("Category");		
		assertCurrentModule("CreateSpaces", "Category");		
		moduleURL = "o/Bruguera";
		changeModule("FirstSteps");
		assertCurrentModule("Bruguera", "FirstSteps");
		moduleURL = "o/CreateSpaces";
		changeModule("FirstSteps");
		assertCurrentModule("CreateSpaces", "Category"); // Remember last module in this organization
		logout();
	}

	/**
	 * Compares the URL tail, e.g. "o/CreateSpaces/m/Category" after the context path, so host and
	 * port are ignored.
	 */
	private void assertCurrentModule(String organization, String module) {
		String url = getHtmlPage().getUrl().toString();
		assertTrue(url.endsWith(getContextPath() + "o/" + organization + "/m/" + module)); 
	}
	
	/**
	 * Expects a signed-out page; the previous step logged out.
	 */
	private void assertSharedUsersLoginInOrganization() throws Exception {
		assertTrue(getHtml().contains("Sign in"));
		moduleURL = "o/CreateSpaces";
		changeModule("UserJoin");
		login("user", "user");
		assertJoinOrganization("user", "Category", "Categories");
		logout();
		changeModule("Category"); // The same page without args is loaded
		login("user", "user");
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/Category"); // For being able to continue to Category after joining		
		String html = getHtml();
		assertTrue(html.contains("Sign out (user)"));
		assertFalse(html.contains("Sign in")); // Now signed in it tells you by your name		
		assertTrue(html.contains("Create Spaces - XavaPro - Categories")); // The organization name is in the title
		assertFoldersCount(0);
		assertModulesCount(2);
		
		logout(); // To avoid conflicts in next tests for session attributes
		
		clearOrganizations("user"); // To make the user free of organizations again for next execution of this test
		removeUser("CreateSpaces", "user"); // To make the organization free of users again for next execution of this test
		XPersistence.commit();		
	}

	/**
	 * Signing up from inside CreateSpaces leads straight to its join page.
	 */
	private void assertSharedUsersCreatingUserFromOrganization() throws Exception {
		assertTrue(getHtml().contains("Sign in"));
		moduleURL = "o/CreateSpaces";
		changeModule("SignIn");
		execute("GoSignUp.signUp");
		selectModuleInPage("SignUp");
		setValue("userName", "marta");
		setValue("password", "marta88");
		setValue("repeatPassword", "marta88"); 
		execute("SignUp.signUp");
		selectModuleInPage("UserJoin");		
		assertJoinOrganization("marta", "FirstSteps", "First steps");
		logout();
		
		moduleURL = "m/SignIn";
		changeModule("SignIn");
		login("marta", "marta88");
		selectModuleInPage("Index"); // It's only root
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/Index"); // Stay in root organization
		// The user joined only CreateSpaces, so the root list has a single row.
		assertListRowCount(1); // The user has joined to one organization
		assertValueInList(0, "Create Spaces");
		
		executeAction("Organization.go", "row=0"); // Go to CreateSpaces organization
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/FirstSteps");
		String html = getHtml();
		assertTrue(html.contains("Sign out (marta)"));
		assertFalse(html.contains("Sign in")); // Now signed in it tells you by your name		
		assertTrue(html.contains("Create Spaces - XavaPro - First steps")); // The organization name is in the title
		assertFoldersCount(0);
		assertModulesCount(2);
		
		// Membership is cleared before the user is removed, in both the default and CreateSpaces
		// schemas.
		clearOrganizations("marta"); // To make the user free of organizations again for next execution of this test
		XPersistence.getManager().remove(User.find("marta"));
		removeUser("CreateSpaces", "marta"); // To make the organization free of users again for next execution of this test
		XPersistence.commit();		
	}
	
	private void assertSharedUsersLogout() throws Exception {
		logout(); // We start from root organization
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/SignIn"); // We are automatically redirected to signIn page to sign out
		moduleURL = "o/Bruguera";
		changeModule("UserJoin"); // Logout directly from UserJoin
		login("user", "user");
		assertSignOutLink("signOut.jsp?organization=Bruguera");
		logout();
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/SignIn"); // After being sign out, we return to the signIn page
		moduleURL = "m/SignIn";
		changeModule("Index"); // Start from root
		login("user", "user");
		assertSignOutLink("signOut.jsp?organization="); // It does not have organization context when started from root organization
		logout();
		HtmlUnitUtils.assertPageURI(getHtmlPage(), "m/SignIn"); // Without context path
	}

	private void assertSharedUsersFromMobile() throws Exception {
		// A separate client with an Android browser profile, so it shares no session with the main
		// client.
		WebClient webClient = new WebClient(HtmlUnitUtils.getAndroidBrowser());
		try {
			webClient.getOptions().setCssEnabled(false);
			// Script errors are ignored, so this check only depends on the page text.
			webClient.getOptions().setThrowExceptionOnScriptError(false);
			moduleURL = "o/Bruguera"; // With shared users any organization can be accessed from any device
			HtmlPage htmlPage = webClient.getPage(getModuleURL());
			// Only checks that the server did not answer with an error page.
			assertFalse(htmlPage.asText().contains("HTTP 500"));
		}
		finally {
			webClient.close();
		}
	}
	
	private void executeAction(String action, String argv) throws Exception {
		// Must match the page markup exactly, so argv such as "row=1" must contain no single
		// quote.
		String scriptGoOrganization = "fenrenor.executeAction('XavaPro', 'Index', false, false, '" + action + "', '" + argv + "')";
		// A renamed action or a missing row fails here rather than running a script that silently
		// does nothing.
		assertTrue(getHtml().contains(scriptGoOrganization));
		getHtmlPage().executeJavaScript(scriptGoOrganization);
		waitAJAX();
	}
	
	private void assertJoinOrganization(String user, String module, String moduleTitle) throws Exception {
		assertActions(new String[] { "UserJoin.join" }); // Clicking on modules does not work, but manually entering a module URL works
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/" + module);
		assertTrue(getHtml().contains("Sign out (" + user + ")"));
		execute("UserJoin.join");
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "o/CreateSpaces/m/" + module);
		String html = getHtml();
		assertTrue(html.contains("Sign out (" + user + ")"));
		assertFalse(html.contains("Sign in")); // Now signed in it tells you by your name		
		assertTrue(html.contains("Create Spaces - XavaPro - " + moduleTitle)); // The organization name is in the title
		assertFoldersCount(0);
		assertModulesCount(2);
	}

	private void assertSharedUsersForceChangePassword() throws Exception {
		// Starting in root User module makes admin land there after login.
		moduleURL = "m/User"; changeModule("User"); // To start from root module
		login("admin", "admin"); 
		execute("CRUD.new");
		setValue("name", "antonio");
		setValue("password", "toni");
		setValue("repeatPassword", "toni");
		setValue("forceChangePassword", "true");
		execute("User.save");
		assertNoErrors(); 
		logout();
		
		moduleURL = null; // After SignIn we are redirected home, so no root required
		login("antonio", "toni"); 		
		selectModuleInPage("ChangePassword"); // The form for changing the password must be shown
		// Until the password is changed only the ChangePassword module is shown.
		assertModulesCount(0); // Only this module must be visible
		HtmlUnitUtils.assertPageURI(getHtmlPage(), getContextPath() + "m/ChangePassword");
		assertWarning("You must change your password before using the application");
		// The new password is the same as the old one.
		changePassword("toni", "toni");
		assertModulesCount(2); // Now all modules must be visible
		
		logout(); // To avoid conflicts in next tests for session attributes
		
		moduleURL = "m/User"; changeModule("User"); // To start from root module		
		login("admin", "admin");  // To remove the user antonio
		execute("List.orderBy", "property=name"); // If we don't sort by user name, it may fail because new users can be added preceding "admin" depending on encoding (UTF-8 vs ISO-8859-1)
		// Same ordering as above: admin is row 0, antonio row 1.
		assertValueInList(1, "name", "antonio");  // The second
		execute("List.viewDetail", "row=1");		
		assertValue("name", "antonio");
		execute("CRUD.delete");
		assertNoErrors();
		logout();
	}

	/**
	 * The repeat field always gets the new value, so the passwords always match here.
	 */
	private void changePassword(String current, String nueva) throws Exception {
		setValue("currentPassword", current);
		setValue("newPassword", nueva);
		setValue("repeatNewPassword", nueva);
		execute("ChangePassword.changePassword");
	}
	
	/**
	 * Precondition: the stored flag must be the opposite of value, so calls must alternate
	 * true/false. If a run stops between them, the next run fails at the check below.
	 */
	private void setSharedUsersBetweenOrganizations(boolean value) throws Exception {
		moduleURL = "m/Configuration"; 
		changeModule("Configuration");
		login("admin", "admin");
		assertValue("sharedUsersBetweenOrganizations", value?"false":"true");
		setValue("sharedUsersBetweenOrganizations", value?"true":"false");
		execute("Configuration.save");
		assertNoErrors();
		logout();
		
		// Points back to root sign-in so later steps don't start inside Configuration.
		moduleURL = "m/SignIn"; 
		changeModule("Index"); // To leave history clean
	}

	private void assertIndexLink() {
		// Exactly one anchor may point to contextPath + "m/Index", and it must carry the "mdi
		// mdi-apps" icon.
		List<HtmlElement> indexLinks = getHtmlPage().getBody().getElementsByAttribute("a", "href", getContextPath() + "m/Index"); 
		assertEquals(1, indexLinks.size());
		assertTrue(indexLinks.get(0).asXml().contains("mdi mdi-apps")); 
	}

	private void assertSignOutLink(String href) throws Exception {
		HtmlElement mainNavigation = getHtmlPage().getHtmlElementById("module_header");
		// An XPath starting with "//" searches from the document root, so this takes the first
		// sign-out anchor in the whole page; with none, get(0) throws.
		HtmlAnchor signOut = (HtmlAnchor) mainNavigation.getByXPath("//a[contains(@href, '/naviox/signOut.jsp')]").get(0);
		// At root the expected value is "signOut.jsp?organization=", i.e. an empty organization
		// parameter.
		assertTrue(signOut.getHrefAttribute().endsWith(href));		
	}
	
	/**
	 * The organizations change is only committed by a later resetPersistence or
	 * XPersistence.commit.
	 */
	private void clearOrganizations(String user) { 
		resetPersistence();
		User.find(user).setOrganizations(Collections.emptyList()); // To remove all organization, for doing the test on a clean situation
	}

	/**
	 * Pending changes are committed before the manager is reset. The "junit" unit is then set
	 * again so the next getManager() uses it.
	 */
	private void resetPersistence() {
		XPersistence.commit();
		XPersistence.reset();
		XPersistence.setPersistenceUnit("junit");
	}

	/**
	 * The schema is set after the reset, so User.find and remove act inside that organization, not
	 * the default schema.
	 */
	private void removeUser(String organization, String... users) {
		resetPersistence();
		XPersistence.setDefaultSchema(organization);
		for (String user: users) { XPersistence.getManager().remove(User.find(user)); }
	}

	protected String getModuleURL() throws XavaException {
		if (moduleURL == null) return "http://" + getHost() + ":" + getPort() + getContextPath();
		else return "http://" + getHost() + ":" + getPort() + getContextPath() + moduleURL;
	}

}
