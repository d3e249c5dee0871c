/*
 * Runs the Author module through a phone layout using an Android browser, and switches to a
 * desktop browser or other URLs when a test needs them. Three fields hold that switch state:
 * moduleURI changes the address built by getModuleURL, desktopBrowser picks the browser in
 * getBrowserVersion, and organization makes the password helper work in another schema. A test
 * sets these fields and then calls resetModule, so the page is reloaded with the new address and
 * browser. The forced password change helper flags the admin user, signs in, changes the password,
 * and then resets the flag and the password.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.model.User;
import com.fenrenor.phone.tests.PhoneTestBase;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.tests.HtmlUnitUtils;
import org.fenrenor.util.XavaException;

public class AuthorTest extends PhoneTestBase {
	
	private String moduleURI = null;
	/**
	 * When set, the password helper switches the persistence schema to it and fills
	 * organization.id on the sign-in form.
	 */
	private String organization; 
	/**
	 * False means the Android browser is used; true means the base class browser is used.
	 */
	private boolean desktopBrowser = false; 
	
	public AuthorTest(String testName) {
		super(testName, "Author");
	}
	
	/**
	 * Saves a filtered list configuration on the desktop layout, then checks that the phone layout
	 * lists it, has it selected, and can switch back to "All".
	 */
	public void testListConfigurations() throws Exception {
		login("admin", "admin");
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "filter_list");
		HtmlUnitUtils.assertElementNotExist(getHtmlPage(), "phone_list_configurations");
		// Both fields are set before resetModule, so the next login uses the desktop browser and
		// the "m/Author" address.
		desktopBrowser = true;
		moduleURI = "m/Author";
		resetModule();
		login("admin", "admin");
		assertFalse(getHtmlPage().getElementsById("ox_XavaPro_Author__customize_list").isEmpty());
		setConditionValues(new String []{"javier"});
		execute("List.filter");
		execute("List.saveConfiguration");
		setValue("name", "Javieres");
		execute("SaveListConfiguration.save");	
		
		assertListAllConfigurations(new String [] { "Javieres", "All" });	
		// Phone
		desktopBrowser = false;
		// Clearing the URI and the flag brings back the base URL and the Android browser for the
		// phone half of the test.
		moduleURI = null;
		resetModule();
		login("admin", "admin");
		// The customize_list element is found with the desktop browser, so its absence here shows
		// the phone layout is active.
		assertTrue(getHtmlPage().getElementsById("ox_XavaPro_Author__customize_list").isEmpty());
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "phone_list_configurations");
		assertListAllConfigurations(new String [] { "Javieres", "All" });
		// The configuration saved last on desktop stays selected when the phone layout opens.
		assertListSelectedConfiguration("Javieres");
		// The "javier" filter keeps 1 row; "All" shows 3.
		assertListRowCount(1); 
		assertTrue(getValueInList(0).contains("Javier"));
		  
		selectListConfiguration("All");		
		assertListRowCount(3); 
	}
	
	/**
	 * Checks both ways of adding to the products collection, by a row argument and by a checked
	 * row, and removes the added row each time so the count returns to 2.
	 */
	public void testCollection() throws Exception {
		login("admin","admin"); 
		// To open detail
		execute("List.viewDetail", "row=0");		
		execute("Collection.edit", "row=0,viewObject=xava_view_products");
		assertValue("number", "1");
		assertValue("description", "Peopleware: Productive Projects and Teams");
		execute("Collection.hideDetail");
		
		// First add flow
		assertCollectionRowCount("products", 2);
		execute("Collection.add", "viewObject=xava_view_products"); 
		execute("AddToCollection.add", "row=1");
		assertCollectionRowCount("products", 3);
		assertTrue(getValueInCollection("products", 1).startsWith("Arco iris de"));
		checkRowCollection("products", 1);
		execute("Collection.removeSelected", "viewObject=xava_view_products");
		assertCollectionRowCount("products", 2);
				
		// Second add flow
		  // Add checked
		execute("Collection.add", "viewObject=xava_view_products"); 
		checkRow(1);
		// Without a row argument, the add uses the row checked on the line above.
		execute("AddToCollection.add");
		assertCollectionRowCount("products", 3);
		assertTrue(getValueInCollection("products", 1).startsWith("Arco iris de"));
		checkRowCollection("products", 1);
		execute("Collection.removeSelected", "viewObject=xava_view_products");
		assertCollectionRowCount("products", 2);
		
		// To ensure that only the selected in collection will be removed
		execute("Mode.list");
		execute("List.viewDetail", "row=1");
		assertValue("name", "Javier Corcobado");
		assertValueInCollection("products", 0, "There are no records");
	}		
	
	public void testIfForceChangePasswordEntersInChangePasswordFromModule() throws Exception {		
		assertIfForceChangePasswordEntersInChangePassword("admin");
		assertTrue(getHtml().contains("Tom DeMarco")); // It comes back to the module
	}
		
	public void testIfForceChangePasswordEntersInChangePasswordFromMenu() throws Exception {		
		// "phone" loads a menu page instead of the Author module, so after the password change the
		// menu text is expected.
		moduleURI = "phone"; // To come with a menu
		resetModule();
		
		assertIfForceChangePasswordEntersInChangePassword("admin");		
		String html = getHtml();
		assertTrue(html.contains("Invoice no sections")); // It comes back to menu
	}
	
	public void testIfForceChangePasswordEntersInChangePasswordInOrganization() throws Exception {		
		moduleURI = "phone"; // To come with a menu
		// With an organization, the helper signs in as admin with the password "morta" in the
		// Bruguera schema.
		organization = "Bruguera";
		resetModule();
		
		assertIfForceChangePasswordEntersInChangePassword("morta");		
		String html = getHtml();
		assertTrue(html.contains("Orders")); // It comes back to menu
		assertTrue(html.contains("Invoice no sections"));
	}	
		
	/**
	 * Checks that opening the detail leaves no focused element, and that actions and editing on
	 * the otherAuthors collection work on the checked row.
	 */
	public void testOtherAuthorsCollection_noFocus() throws Exception {
		login("admin","admin"); 
		 
		execute("List.viewDetail", "row=2");
		assertValue("name", "Andres Molina");
		assertEquals(null, getHtmlPage().getFocusedElement()); 
		assertCollectionRowCount("otherAuthors", 1);
		String rowContent = getValueInCollection("otherAuthors", 0);
		assertTrue(rowContent.startsWith("Tom DeMarco"));
		assertTrue(rowContent.contains("Software engineer"));
		assertTrue(rowContent.endsWith("Prolific: No"));
		
		checkRowCollection("otherAuthors", 0);
		assertMessage("Detail (0) selected en Author");
		
		execute("Author.hello", "viewObject=xava_view_otherAuthors");
		assertMessage("Hello Tom DeMarco and Timothy Lister");
		checkRowCollection("otherAuthors", 0);
		
		execute("Author.bye", "viewObject=xava_view_otherAuthors");
		assertMessage("Bye Tom DeMarco and Timothy Lister");
		
		// The edited row is shown with its own otherAuthors collection, which lists Andres Molina
		// and so shows the link from the other side.
		execute("Collection.edit", "row=0,viewObject=xava_view_otherAuthors");
		assertAction("Collection.save");
		assertValue("name", "Tom DeMarco and Timothy Lister");
		
		assertCollectionRowCount("otherAuthors", 1);
		assertTrue(getValueInCollection("otherAuthors", 0).startsWith("Andres Molina"));
	}
	
	/**
	 * Checks that the Print2 subcontroller's menu is hidden by an inline style while its container
	 * still holds both labels.
	 */
	public void testSubcontrollerInCollection() throws Exception {
		login("admin", "admin"); 
		execute("List.viewDetail", "row=0");
		
		assertAction("Print2.generatePdf");
		assertAction("Print2.generateExcel");
		HtmlElement container = getHtmlPage().getHtmlElementById("ox_XavaPro_Author__sc-container-Print2_detail");
		HtmlElement menu = getHtmlPage().getHtmlElementById("ox_XavaPro_Author__sc-Print2_detail");
		assertTrue("display:none;".equals(menu.getAttribute("style")));
		assertTrue(container.asText().contains("Generate PDF"));
		assertTrue(container.asText().contains("Generate Excel"));	
	}	
	
	/**
	 * The password is used to sign in, as the current password during the change, and as the value
	 * restored at the end; the new password is always "kkdvaka". The schema is set before
	 * User.find so the admin user is looked up in the organization.
	 */
	private void assertIfForceChangePasswordEntersInChangePassword(String password) throws Exception {
		if (this.organization != null) {		
			XPersistence.setDefaultSchema(organization);
		}
		
		User.find("admin").setForceChangePassword(true);
		// Committed before signing in, so the stored flag is in place when SignIn.signIn runs.
		XPersistence.commit();
				
		selectModuleInPage("SignIn"); 
		if (this.organization != null) {		
			setValue("organization.id", organization);
		}
		setValue("user", "admin");
		setValue("password", password);
		execute("SignIn.signIn"); 		
		assertNoErrors();
		selectModuleInPage("ChangePassword");
		assertWarning("You must change your password before using the application");
		changePassword(password, "kkdvaka"); 
		// Need to setDefaultSchema to work in that organization 
		if (this.organization != null) {
			XPersistence.setDefaultSchema(organization);
		}
		User user = User.find("admin"); // Restore the original user state
		user.setForceChangePassword(false);
		user.setPassword(password);
	}
	
	/**
	 * The new password is typed twice, in newPassword and repeatNewPassword, and the call fails if
	 * any error is shown.
	 */
	private void changePassword(String currentPassword, String newPassword) throws Exception {
		setValue("currentPassword", currentPassword);
		setValue("newPassword", newPassword);
		setValue("repeatNewPassword", newPassword);
		execute("ChangePassword.changePassword");
		assertNoErrors();		
	}
	
	protected String getModuleURL() throws XavaException {	
		if (moduleURI == null) return super.getModuleURL();				
		return "http://" + getHost() + ":" + getPort() + getContextPath() + moduleURI;
	}	
	
	protected BrowserVersion getBrowserVersion() throws Exception { 
	 if (desktopBrowser) return super.getBrowserVersion();
	 return HtmlUnitUtils.getAndroidBrowser(); 
	}
	
}
