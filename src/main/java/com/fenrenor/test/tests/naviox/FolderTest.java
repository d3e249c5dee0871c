/*
 * Exercises the folder administration module through a browser session, using base-class helpers
 * to log in, run actions, enter menu folders with goFolder, leave them with goBack and compare
 * menu labels with list rows. Some checks read or change Folder entities through JPA and commit,
 * so the browser and the database must agree. The tests rely on fixed seed data: the root menu
 * shows two folders and two modules, and ordering the list by name puts Invoicing, ROOT and Util
 * in rows 2, 3 and 4. Renames, reorderings and added folders are undone before the test ends, so
 * the next test sees the same data.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.model.Folder;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Dates;

public class FolderTest extends NaviOXTestBase {

	public FolderTest(String testName) { 
		super(testName, "Folder"); 
	}

	public void testIcon_navigateToTwoLevelAndBackToRootNotIncreasesOrderInFolder() throws Exception {
		login("admin", "admin");
		
		// The icon is shown
		assertFolderLabel(0, "Admin");
		assertFolderIcon(0, "account-multiple");
		assertFolderLabel(1, "Invoicing");		
		assertFolderIcon(1, "folder");
		
		// We set the icon from UI
		assertValueInList(2, 0, "Invoicing");
		execute("List.viewDetail", "row=2");
		assertValue("name", "Invoicing");
		assertValue("icon", "folder"); 
		setValue("icon", "coin");
		execute("CRUD.save");
		
		// The icon is shown
		reload();
		assertFolderLabel(0, "Admin");
		assertFolderIcon(0, "account-multiple");
		assertFolderLabel(1, "Invoicing");		
		assertFolderIcon(1, "coin");
		
		// We set the icon from persistence
		Folder folder = Folder.findByName("Invoicing");
		folder.setIcon("");		
		assertTrue(Folder.findByName("Util").getOrderInFolder() == 1);
		// The commit writes the cleared icon before the browser navigation starts.
		XPersistence.commit();
				
		// We navigate two level and back
		goFolder(1);
		goFolder(0);
		goBack(); goBack();		
		assertTrue(Folder.findByName("Util").getOrderInFolder() == 1);
	}

	public void testMenuGoesSignInWhenSessionExpires() throws Exception {
		login("admin", "admin");
		
		// We open a second window and invalidate the session
		getWebClient().openWindow(
			new URL("http://" + getHost() + ":" +  getPort() + getContextPath() + "test/expireSession.jsp"),					
			"expireSession");
		
		// We navigate to a folder in the first window
		assertFolderLabel(1, "Invoicing");
		// The second window's request has already expired the session, so clicking a folder here
		// must land on the sign-in page instead of the folder.
		goFolder(1);
		
		// Then we get the SignIn page 
		WebWindow window = getWebClient().getWebWindows().get(0);
		HtmlPage newPage = (HtmlPage) window.getEnclosedPage();
		assertTrue(newPage.asXml().contains("XavaPro - Sign in"));
	}

	public void testFolders() throws Exception {
		
		login("admin", "admin");
		assertFoldersCount(2);
		assertModulesCount(2);
		
		assertFolderLabel(1, "Invoicing");
		goFolder(1);
		assertFoldersCount(2);
		assertModulesCount(2);
		
		// The new folder is placed inside Invoicing by setting its parent key directly. It then
		// receives exactly one module.
		execute("CRUD.new");
		setValue("name", "J.U.T. folder");
		setValue("parent.id", "4028804a51d07f2b0151d085d42b0001"); // Nested in Invoicing
		
		// The add dialog lists modules; ordering it by name makes AuthorCompanyB row 1.
		execute("Collection.add", "viewObject=xava_view_modules");
		execute("List.orderBy", "property=name");
		assertValueInList(1, 0, "AuthorCompanyB");
		execute("AddToCollection.add", "row=1"); 
		assertNoErrors();
		assertCollectionRowCount("modules", 1);
		assertValueInCollection("modules", 0, 0, "AuthorCompanyB");
		
		goBack(); 
		// The root module count falls from 2 to 1 because AuthorCompanyB now sits in the new
		// folder. Invoicing then shows 3 folders, with the new one at index 2.
		assertFoldersCount(2);
		assertModulesCount(1);
						
		assertFolderLabel(1, "Invoicing");
		goFolder(1);
		assertFoldersCount(3);
		assertModulesCount(2);		
		assertFolderLabel(2, "J.U.T. folder");
		
		assertCollectionRowCount("subfolders", 0);
		execute("Collection.new", "viewObject=xava_view_subfolders");
		setValue("name", "JUnit subfolder"); 
		execute("Folder.saveSubfolder");
		assertNoErrors();
		assertCollectionRowCount("subfolders", 1);
		assertValueInCollection("subfolders", 0, 0, "JUnit subfolder");
		// This deletes the folder under edit, the one created above. Afterwards the root lists 2
		// modules again and Invoicing lists 2 folders, which is the state the test began with.
		execute("CRUD.delete");
		assertNoErrors();
		
		
		goBack(); 
		assertFoldersCount(2);
		assertModulesCount(2);
				
		assertFolderLabel(1, "Invoicing");
		goFolder(1);
		assertFoldersCount(2);
		assertModulesCount(2);
	}

	/**
	 * Compares the menus of three organizations: the default one and two chosen at sign-in.
	 */
	public void testFoldersWithMultitenancy() throws Exception {
		login("admin", "admin");
		assertFoldersCount(2);
		assertFolderLabel(0, "Admin");
		assertFolderLabel(1, "Invoicing");
		assertModulesCount(2);
		goFolder(1);
		assertFoldersCount(2);
		assertFolderLabel(0, "CRUD modules");		
		assertFolderLabel(1, "Util");		
		assertModulesCount(2);
		execute("List.filter");				
		logout();
		
		// In CreateSpaces only the Admin folder is shown
		login("CreateSpaces", "admin", "create");
		assertFoldersCount(1);
		assertFolderLabel(0, "Admin");
		goFolder(0);  		
		assertFoldersCount(0);
		assertModulesCount(6); // Modules in admin
		logout();

		login("Bruguera", "admin", "morta");  // Other organization
		assertFoldersCount(2);  
		assertFolderLabel(0, "Admin");
		assertFolderLabel(1, "Tebeos");		
		
		// This organization's second root folder holds one subfolder and two modules, and that
		// subfolder holds two more modules.
		goFolder(1);
		assertFoldersCount(1);
		assertFolderLabel(0, "Authors");
		assertModulesCount(2);
		assertModule(0, "Product");
		assertModule(1, "Category");
		goFolder(0); 
		assertFoldersCount(0);
		assertModulesCount(2);
		assertModule(0, "Author");
		assertModule(1, "AuthorCompanyB");
		logout();
	}
	
	/**
	 * Sets the organization on the sign-in module page, then returns to the folder module page and
	 * runs the two-argument login there.
	 */
	private void login(String organization, String user, String password) throws Exception {
        selectModuleInPage("SignIn");
		setValue("organization.id", organization);
		selectModuleInPage("Folder");
		login(user, password);		
	}
	
	
	/**
	 * Reorders the subfolders and modules of Invoicing through its detail collections. After each
	 * change the test leaves the folder and re-enters it to check that the menu follows the new
	 * order.
	 */
	public void testOrderingModulesAndFolders() throws Exception {  
		login("admin", "admin"); 
				
		// Reordering subfolders and modules
		execute("List.orderBy", "property=name");
		assertValueInList(2, 0, "Invoicing");
		execute("List.viewDetail", "row=2"); 	
		assertValue("name", "Invoicing");
		assertCollectionRowCount("subfolders", 2);
		assertValueInCollection("subfolders", 0, 0, "CRUDs");
		assertValueInCollection("subfolders", 1, 0, "Util");				
		assertCollectionRowCount("modules", 2);
		assertValueInCollection("modules", 0, 0, "Invoice");
		assertValueInCollection("modules", 1, 0, "Order");		
		assertFolderLabel(1, "Invoicing"); 			
		goFolder(1);
		assertFoldersCount(2);
		// Menu labels can differ from stored names: the subfolder named CRUDs in the collection is
		// shown as CRUD modules in the menu.
		assertFolderLabel(0, "CRUD modules");		
		assertFolderLabel(1, "Util");		
		assertModulesCount(2);
		assertModule(0, "Invoice");
		assertModule(1, "Order");
		// moveRow from row 1 to row 0 swaps the two rows, so Util moves above CRUDs.
		moveRow("subfolders", 1, 0);
		assertValueInCollection("subfolders", 0, 0, "Util");
		assertValueInCollection("subfolders", 1, 0, "CRUDs");
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "Order");
		assertValueInCollection("modules", 1, 0, "Invoice");		
		// No save action runs here. The menu seen after goBack and goFolder shows that moving rows
		// alone stored the new order.
		goBack();
		
		// Reordering folders
		assertFolderLabel(1, "Invoicing"); 			
		goFolder(1);
		assertFoldersCount(2);
		assertFolderLabel(0, "Util");		
		assertFolderLabel(1, "CRUD modules");		
		assertModulesCount(2);
		assertModule(0, "Order");
		assertModule(1, "Invoice");
		// Moving row 1 to row 0 again restores the original order, and the next visit to the
		// folder confirms it.
		moveRow("subfolders", 1, 0);
		assertValueInCollection("subfolders", 0, 0, "CRUDs");
		assertValueInCollection("subfolders", 1, 0, "Util");
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "Invoice");
		assertValueInCollection("modules", 1, 0, "Order");		
		goBack();
		
		// Persisting the reordered folders
		assertFolderLabel(1, "Invoicing"); 			
		goFolder(1);
		assertFoldersCount(2);
		assertFolderLabel(0, "CRUD modules");		
		assertFolderLabel(1, "Util");		
		assertModulesCount(2);
		assertModule(0, "Invoice");
		assertModule(1, "Order");
		
		// Reordering modules
		execute("Collection.edit", "row=0,viewObject=xava_view_subfolders");
		assertValue("name", "CRUDs");
		assertValueInCollection("modules", 0, 0, "Author");
		assertValueInCollection("modules", 1, 0, "Customer");
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "Customer");
		assertValueInCollection("modules", 1, 0, "Author");
		
		// One more
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "Author");
		assertValueInCollection("modules", 1, 0, "Customer");
	}

	public void testOrderingRootModulesAndFolders() throws Exception {  
		login("admin", "admin"); 
				
		// Reordering subfolders and modules of ROOT
		execute("List.orderBy", "property=name");
		// Ordered by name, ROOT falls in row 3, between Invoicing in row 2 and Util in row 4.
		assertValueInList(3, 0, "ROOT");
		execute("List.viewDetail", "row=3"); 	
		assertValue("name", "ROOT");
		assertCollectionRowCount("subfolders", 2);
		assertValueInCollection("subfolders", 0, 0, "Admin");
		assertValueInCollection("subfolders", 1, 0, "Invoicing");				
		// The detail collection lists 25 modules while the root menu shows only 2. The first two
		// collection rows are the two menu modules, so swapping those rows reorders the menu.
		assertCollectionRowCount("modules", 25); // All the modules
		assertValueInCollection("modules", 0, 0, "AuthorCompanyB");
		assertValueInCollection("modules", 1, 0, "InvoiceNoSections");		
		assertFolderLabel(0, "Admin"); 			
		assertFolderLabel(1, "Invoicing"); 			
		assertModulesCount(2);
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
		moveRow("subfolders", 1, 0);
		assertValueInCollection("subfolders", 0, 0, "Invoicing");
		assertValueInCollection("subfolders", 1, 0, "Admin");
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "InvoiceNoSections");
		assertValueInCollection("modules", 1, 0, "AuthorCompanyB");		
		
		// We refresh
		reload();
		assertFoldersCount(2);
		assertFolderLabel(0, "Invoicing");		
		assertFolderLabel(1, "Admin");		
		assertModulesCount(2);
		assertModule(0, "InvoiceNoSections");
		assertModule(1, "AuthorCompanyB");
		// Swapping back and reloading again restores the seed order for other tests.
		moveRow("subfolders", 1, 0);
		assertValueInCollection("subfolders", 0, 0, "Admin");
		assertValueInCollection("subfolders", 1, 0, "Invoicing");
		moveRow("modules", 1, 0);
		assertValueInCollection("modules", 0, 0, "AuthorCompanyB");
		assertValueInCollection("modules", 1, 0, "InvoiceNoSections");
		
		// We refresh again
		reload();
		assertFoldersCount(2);
		assertFolderLabel(0, "Admin");		
		assertFolderLabel(1, "Invoicing");		
		assertModulesCount(2);
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
	}
	
	public void testCreateROOTFolderNotPossible_modifyROOTFolderNameNotPossible_modifyFolderNotIncrementOrderInFolder() throws Exception {
		// Not incrementing orderInFolder of ROOT
		assertTrue(Folder.findByName("Util").getOrderInFolder() == 1);
		XPersistence.commit();
		
		login("admin", "admin"); 
		
		// Creating another ROOT folder fails
		execute("CRUD.new");
		setValue("name", "ROOT");
		execute("CRUD.save");
		assertError("ROOT folder already exists");

		// Modifying an existing folder
		execute("Mode.list");
		execute("List.orderBy", "property=name");
		// Util is row 4. Renamed to Utilities it still sorts after ROOT, so the restore step finds
		// it in row 4 again.
		assertValueInList(4, 0, "Util");		
		execute("List.viewDetail", "row=4"); 		
		assertValue("name", "Util");
		setValue("name", "Utilities");
		execute("CRUD.save");
		assertNoErrors(); // It works
		
		// Restoring
		execute("Mode.list");
		assertValueInList(4, 0, "Utilities");		
		execute("List.viewDetail", "row=4"); 		
		assertValue("name", "Utilities");
		setValue("name", "Util");
		execute("CRUD.save");
		execute("Mode.list");
		
		// Modifying ROOT folder
		assertValueInList(3, 0, "ROOT");		
		execute("List.viewDetail", "row=3"); 		
		assertValue("name", "ROOT");
		setValue("name", "ROOTED");
		execute("CRUD.save");
		assertError("The name of the ROOT folder cannot be changed");
		execute("Mode.list");
		assertValueInList(3, 0, "ROOT");		

		// ROOT folder didn't increase orderInFolder
		assertTrue(Folder.findByName("Util").getOrderInFolder() == 1);		
	}

	public void testFolderAdminWithMultitenancy() throws Exception {
		// html is assigned inside each first assertion and reused by the second, so both checks
		// read the same page.
		String html = "";		
		login("admin", "admin");
		assertFolderLabel(0, "Admin");
		goFolder(0); 
		// The default organization's Admin folder has 9 modules, 3 more than the other two
		// organizations. Only here do the configuration and organization module links appear.
		assertModulesCount(9);		
		assertTrue((html = getHtml()).contains("/m/Configuration"));
		assertTrue(html.contains("/m/Organization"));
		logout();
		
		login("CreateSpaces", "admin", "create");
		assertFolderLabel(0, "Admin");
		goFolder(0);
		assertModulesCount(6);
		assertFalse((html = getHtml()).contains("/m/Configuration"));
		assertFalse(html.contains("/m/Organization"));
		logout();
		
		login("Bruguera", "admin", "morta");
		assertFolderLabel(0, "Admin");
		goFolder(0);
		assertModulesCount(6);
		assertFalse((html = getHtml()).contains("/m/Configuration"));
		assertFalse(html.contains("/m/Organization"));		
		logout();
	}
	
	/**
	 * Opening a folder and then one of its subfolders from the collection must leave History
	 * entries whose record column holds only an id= key.
	 */
	public void testConsultCollectionDetailRecordOnlyKeyInHistory() throws Exception { 
		login("admin", "admin");				
		assertValueInList(2, 0, "Invoicing");
		execute("List.viewDetail", "row=2");
		assertValue("name", "Invoicing");
		assertValueInCollection("subfolders", 0, 0, "CRUDs");
		execute("Collection.edit", "row=0,viewObject=xava_view_subfolders");
		
		// We go to History and check the entries
		String date = Dates.getDateTimeFormat(Locale.ENGLISH).format(new Date());
		changeModule("History");
		// Rows 0 and 1 are the two newest entries, and both must show the same folder key.
		assertFolderInHistory(date, 0);  
		assertFolderInHistory(date, 1);
	}
	
	/**
	 * Checks the columns of one History row in order: date, user, client address, action, entity
	 * and record key.
	 */
	private void assertFolderInHistory(String date, int row) throws Exception {
		assertValueInList(row, 0, date);
		assertValueInList(row, 1, "admin");
		assertValueInList(row, 2, "127.0.0.1");
		assertValueInList(row, 3, "Consulted"); 
		assertValueInList(row, 4, "Folder");			
		assertValueInList(row, 5, "id=4028804a51d07f2b0151d086b3840002");		
	}

}
