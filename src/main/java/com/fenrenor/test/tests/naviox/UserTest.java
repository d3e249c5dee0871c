/*
 * Drives the User module and the menu around it through a headless browser, logging in and out as
 * admin, user and a test account named juan to check bookmarks, role module rights, LDAP and IP
 * login limits, password confirmation, session records and default roles. Changes are stored on
 * the server between steps, so each one is checked only after a reload or a fresh login. Each test
 * that saves juan deletes him before it ends. Several lookups rely on ordering the list by name,
 * which puts admin at row 0 and the checked account at row 1.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserTest extends NaviOXTestBase { // Extend from NaviOXTestBase

	public UserTest(String testName) {
		super(testName, "User"); // The second parameter is the main module for running specific test in the user interface
	}
	
	/**
	 * Bookmarking moves a module to the head of the menu list, ahead of the unbookmarked ones.
	 * Bookmarked entries also head each folder's list. Taking a role right away hides a module
	 * even when it is bookmarked. The test unbookmarks everything it set, so it ends with the same
	 * two modules it started with.
	 */
	public void testBookmark() throws Exception { 
		login("admin", "admin");
		assertModulesCount(2);
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
		
		// Test for make the User as bookmark
		HtmlElement bookmark = getHtmlPage().getHtmlElementById("bookmark");
		// The closing quote in the match ties it to the end of the class value, so the filled star
		// "mdi-star" cannot match the outline class.
		assertTrue(bookmark.asXml().contains("mdi-star-outline\"")); 
		bookmark.click();
		assertTrue(bookmark.asXml().contains("mdi-star\""));  			
		// The pause lets the bookmark request finish before the reload reads the menu again.
		Thread.sleep(1000); 
		reload();		
		assertModulesCount(3);		
		assertModule(0, "User");
		assertModule(1, "AuthorCompanyB");
		assertModule(2, "InvoiceNoSections");		
		
		// Test for make the Author as bookmark
		changeModule("Author");							
		bookmark = getHtmlPage().getHtmlElementById("bookmark");				
		assertTrue(bookmark.asXml().contains("mdi-star-outline\""));  
		bookmark.click();
		assertTrue(bookmark.asXml().contains("mdi-star\""));  				
		Thread.sleep(1000); 
		reload();		
		assertModulesCount(4);		
		assertModule(0, "User");
		// Bookmarks keep the order in which they were added: User first, then Author, then the two
		// unbookmarked modules.
		assertModule(1, "Author");
		assertModule(2, "AuthorCompanyB");
		assertModule(3, "InvoiceNoSections");
		
		// The star decoration appears only on the menu entries of bookmarked modules.
		assertTrue(getHtmlPage().getHtmlElementById("User_module").asXml().contains("mdi-star bookmark-decoration"));
		assertTrue(getHtmlPage().getHtmlElementById("Author_module").asXml().contains("mdi-star bookmark-decoration"));
		assertFalse(getHtmlPage().getHtmlElementById("InvoiceNoSections_module").asXml().contains("mdi-star bookmark-decoration"));
		assertFalse(getHtmlPage().getHtmlElementById("AuthorCompanyB_module").asXml().contains("mdi-star bookmark-decoration"));
		
		assertFolderLabel(1, "Invoicing");		
		// Inside the Invoicing folder the two bookmarks still come first, followed by that
		// folder's own modules. goBack returns to the top-level list.
		goFolder(1);
		assertModulesCount(4);		
		assertModule(0, "User");
		assertModule(1, "Author");
		assertModule(2, "Invoice");
		assertModule(3, "Order");
		goBack();
		assertModulesCount(4);		
		assertModule(0, "User");
		assertModule(1, "Author");
		assertModule(2, "AuthorCompanyB");
		assertModule(3, "InvoiceNoSections");

		// Removes the Author module
		changeModule("Role"); 								
		// Row 2 of the Role list is the role named user, and Author is the first row of its
		// modulesRights.
		assertValueInList(2, 0, "user");
		execute("List.viewDetail", "row=2");
		assertValue("name", "user");		
		assertValueInCollection("modulesRights", 0, 0, "Author");		
		execute("Collection.removeSelected", "row=0,viewObject=xava_view_modulesRights");		
		assertValueInCollection("modulesRights", 0, 0, "Author company b");
		logout();			
		login("admin", "admin");
		// Admin's menu loses Author once the right is removed from role user, so admin reaches
		// that module through this role.
		assertModulesCount(3);			
		assertModule(0, "User");
		assertModule(1, "AuthorCompanyB");
		assertModule(2, "InvoiceNoSections");
		
		// Add again the Author module
		assertValueInList(2, 0, "user");
		execute("List.viewDetail", "row=2");
		assertValue("name", "user");			
		// The add dialog is ordered by name so that Author is at row 0.
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");		
		execute("List.orderBy", "property=name");
		assertValueInList(0, 0, "Author");
		execute("AddToModulesRights.add", "row=0");		
		assertMessage("1 element(s) added to Modules of Role");
		logout();
		login("admin", "admin");
		// Author comes back in its bookmarked place, so the bookmark outlived the removal of the
		// right.
		assertModulesCount(4);
		assertModule(0, "User");
		assertModule(1, "Author");
		assertModule(2, "AuthorCompanyB");
		assertModule(3, "InvoiceNoSections");
		
		// Test for unbookmark the Author module
		changeModule("Author");
		bookmark = getHtmlPage().getHtmlElementById("bookmark");
		assertTrue(bookmark.asXml().contains("mdi-star\""));
		bookmark.click();
		assertTrue(bookmark.asXml().contains("mdi-star-outline\""));  						
		Thread.sleep(1000); 
		reload();		
		assertModulesCount(3);		
		assertModule(0, "User");
		assertModule(1, "AuthorCompanyB");
		assertModule(2, "InvoiceNoSections");	
		
		// Verify the administration folder
		assertFolderLabel(0, "Admin");
		goFolder(0);
		// User is still bookmarked, so it stays first here as well, among the nine admin modules.
		assertModulesCount(9);		
		assertModule(0, "User");
		assertModule(1, "Role");
		assertModule(2, "Module");
		assertModule(3, "Folder");
		assertModule(4, "Organization");
		assertModule(5, "ChangePassword");
		assertModule(6, "Configuration");
		assertModule(7, "History");
		assertModule(8, "MyPersonalData");			
		goBack();
		assertModulesCount(3);
		assertModule(0, "User");
		assertModule(1, "AuthorCompanyB");
		assertModule(2, "InvoiceNoSections");			

		// Test for unbookmark the User module
		changeModule("User");
		bookmark = getHtmlPage().getHtmlElementById("bookmark");
		assertTrue(bookmark.asXml().contains("mdi-star\""));
		bookmark.click();
		assertTrue(bookmark.asXml().contains("mdi-star-outline\""));  						
		Thread.sleep(1000); 
		reload();		
		// With both bookmarks gone the starting two-module list is back, and the logout and login
		// that follow confirm it was stored.
		assertModulesCount(2);		
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
		
		logout();
		login("admin", "admin");
		assertModulesCount(2);		
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
	}

	/**
	 * A name that does not exist fails to log in, while user logs in with its own password.
	 * Turning on LDAP authentication, or setting an allowed IP that this client does not have,
	 * then makes the same credentials fail. Clearing both settings restores a normal login.
	 */
	public void testLDAP_notExistentUserProducesCorrectMessage_allowedIP() throws Exception {
		loginFailing("usuario", "user");
		login("user", "user");
		assertNoErrors();
		
		logout(); 
		login("admin", "admin");
		changeModule("User");
		// In name order admin is row 0, so row 1 is user.
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "user");
		setValue("authenticateWithLDAP", "true");				
		execute("User.save");										
		logout();
		loginFailing("user", "user");
		login("admin", "admin");
		assertValueInList(1, "name", "user");
		execute("List.viewDetail", "row=1");
		assertValue("name", "user");
		
		setValue("authenticateWithLDAP", "false");
		setValue("allowedIP", "203.0.113.66");				
		execute("User.save");										
		logout();
		loginFailing("user", "user");
		login("admin", "admin");
		assertValueInList(1, "name", "user");
		execute("List.viewDetail", "row=1");
		assertValue("name", "user");

		// An empty allowedIP removes the limit, so the last login succeeds and user is left as the
		// test found it.
		setValue("allowedIP", "");				
		execute("User.save");										
		logout();
		login("user", "user");
	}
	
	/**
	 * Creates juan with every profile field filled in. It then reads those fields back through a
	 * module action, checks the creation date and both recorded sessions, and shows that the
	 * default role, once removed, is not added back on save.
	 */
	public void testUserData_creationDate_sessionsRecord_defaultRole() throws Exception {
		login("admin", "admin");
		execute("CRUD.new");
		setValue("name", "juan");
		setValue("password", "juanillo");
		setValue("repeatPassword", "juanillo");
		setValue("email", "test.user@mail.example");
		setValue("givenName", "Juan");
		setValue("familyName", "Vidal");
		setValue("jobTitle", "Frutero");
		setValue("middleName", "Antonio");
		setValue("nickName", "juanox");		
		setValue("birthDate", "2/25/91"); 
		execute("User.save");
		logout();

		login("juan", "juanillo");
		// The timestamp is taken just after login and serves as the expected value for both the
		// creation date and the session record.
		Date firstLoginTime = new Date(); 
		changeModule("InvoiceNoSections"); 
		// The action returns each field as a message. The birth date, entered with a two-digit
		// year, comes back as a four-digit year plus a separate month and day.
		execute("InvoiceNoSections.displayUserData");
		assertMessage("id=juan");
		assertMessage("email=test.user@mail.example");
		assertMessage("givenName=Juan");
		assertMessage("familyName=Vidal");
		assertMessage("jobTitle=Frutero");
		assertMessage("middleName=Antonio");
		assertMessage("nickName=juanox");
		assertMessage("birthDateYear=1991");
		assertMessage("birthDateMonth=2");
		assertMessage("birthDateDay=25"); 

		logout();
		login("juan", "juanillo");
		Date secondLoginTime = new Date();
		logout();

		login("admin", "admin");
		changeModule("User");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");
		assertValue("creationDate",  new SimpleDateFormat("M/d/yyyy").format(firstLoginTime)); 
		assertCollectionRowCount("sessionsRecord", 2); 
		// Sessions are listed newest first, so row 0 holds the second login.
		assertValueInCollection("sessionsRecord", 0, 0, new SimpleDateFormat("M/d/yyyy h:mm a").format(secondLoginTime)); 
		assertValueInCollection("sessionsRecord", 1, 0, new SimpleDateFormat("M/d/yyyy h:mm a").format(firstLoginTime)); // the oldest is at end
		// The sessions collection is read-only: it offers no new or remove actions.
		assertNoAction("Collection.new", "viewObject=xava_view_sessionsRecord");
		assertNoAction("Collection.removeSelected", "viewObject=xava_view_sessionsRecord");
		// user role always is added by default
		assertCollectionRowCount("roles", 1); 
		assertValueInCollection("roles", 0, 0, "user"); 
		// The default role user can be removed. After saving and refreshing it stays gone, so
		// saving does not add it back.
		execute("Collection.removeSelected", "row=0,viewObject=xava_view_roles");
		assertCollectionRowCount("roles", 0);
		execute("User.save");
		// Setting the key name lets CRUD.refresh reload juan from storage.
		setValue("name", "juan"); 
		execute("CRUD.refresh");
		assertCollectionRowCount("roles", 0); 

		// Cleaning
		execute("CRUD.delete");		
		assertNoErrors();				
	}
	
	public void testRepeatPassword_deactivateUser_passwordsNotInHistory() throws Exception {
		// Creating a user
		login("admin", "admin");
		execute("CRUD.new");		
		assertValue("active", "true");
		setValue("name", "juan");
		setValue("password", "juanillo");
		// A save with repeatPassword left empty is rejected just like a mismatched one.
		execute("User.save");
		assertError("Passwords do not match");
			
		// Repeat password with different password
		setValue("repeatPassword", "juan");
		execute("User.save");
		assertError("Passwords do not match");
		
		// Repeat password with the same password
		setValue("repeatPassword", "juanillo");
		execute("User.save");
		assertNoErrors();
	
		logout();
		login("juan", "juanillo"); 
		logout();
		
		// changing password with different password in repeat
		login("admin", "admin");
		changeModule("User");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");
		// The rejected change must leave the old password in place, as the next login with
		// juanillo confirms.
		setValue("password", "juanote");		
		setValue("repeatPassword", "juanoet");
		execute("User.save");
		assertError("Passwords do not match");
		
		// changing password with same password in repeat
		logout();
		login("juan", "juanillo"); 
		logout();
		login("admin", "admin");
		changeModule("User");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");
		setValue("password", "juanote");				
		setValue("repeatPassword", "juanote");
		execute("User.save");
		assertNoErrors();
		
		// Verifying password are hidden on history report
		changeModule("History"); 
		// Column 6 of the newest History row holds the change text, in which both password values
		// are masked.
		String changes = getValueInList(0, 6);
		assertTrue(changes.contains("Password: ******** --> ********, Repeat password: ******** --> ********"));
		changeModule("User");
		logout();
		login("juan", "juanote");
		logout();
		
		// Deactivating
		login("admin", "admin");
		changeModule("User");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");
		setValue("active", "false");
		execute("User.save");
		assertNoErrors();
		logout();
		// An inactive user cannot log in even with the right password.
		loginFailing("juan", "juanote"); 
		
		// Removing the user 
		login("admin", "admin");
		changeModule("User");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");		
		execute("CRUD.delete");
		assertNoErrors();
	}
	
	public void testRepeatPasswordVerifiedOnSaveAddingRole() throws Exception {
		login("admin", "admin");
		execute("CRUD.new");		
		assertValue("active", "true");
		setValue("name", "juan");
		setValue("password", "juanillo");
		setValue("repeatPassword", "juan");
		
		// Adding a role also verifies the repeated password
		execute("Collection.add", "viewObject=xava_view_roles");
		execute("AddToCollection.add", "row=0");
		assertError("Passwords do not match");
	}

		
	public void testModifyingUserNotAlterPassword_lastLoginDate() throws Exception { 
		// Creating a user
		login("admin", "admin");
		execute("CRUD.new");
		setValue("name", "juan");
		setValue("password", "juanillo");
		setValue("repeatPassword", "juanillo");
		execute("User.save");
		logout();
		login("juan", "juanillo"); 
		logout();
		login("admin", "admin");

		// Modifying user
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1");
		assertValue("name", "juan");
		// juan has just logged in, so his lastLoginDate must be today.
		String currentDate = new SimpleDateFormat("M/d/yyyy").format(new Date()); 
		assertValue("lastLoginDate", currentDate);
		// Saving without touching the password fields must keep the old password, which the next
		// login with juanillo checks.
		execute("User.save");
		assertNoErrors();
		logout();
		login("juan", "juanillo"); 
		logout();
		login("admin", "admin");
		// Admin's own lastLoginDate is checked as well, to make sure it is set.
		execute("List.viewDetail", "row=0"); 
		assertValue("name", "admin");
		assertValue("lastLoginDate", currentDate); // Is not null 
		// Returns to the list so that juan can be reopened at row 1 and deleted.
		execute("Mode.list");
		execute("List.viewDetail", "row=1"); 
		assertValue("name", "juan");
		
		// Removing the user 
		execute("CRUD.delete");
		assertNoErrors();
	}
	
	
	/**
	 * Under the Spanish locale the modules collection of user shows its column label and module
	 * names translated. Its first three rows come from the rights of the user role.
	 */
	public void testModules() throws Exception { 
		setLocale("es");
		login("admin", "admin");
		execute("List.orderBy", "property=name");
		execute("List.viewDetail", "row=1"); 
		assertValue("name", "user");
		assertLabelInCollection("modules", 0, "Módulo");
		assertValueInCollection("modules", 0, 0, "Autor");
		assertValueInCollection("modules", 1, 0, "Author company b");
		assertValueInCollection("modules", 2, 0, "Categoria");
	}

}
