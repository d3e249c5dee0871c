/*
 * Drives end-to-end browser checks of role-based module rights: which modules a role shows in the
 * menu, which actions and members it hides, and which members it makes read only. Each test logs
 * in as admin and edits the modulesRights collection of a role through the UI. It then logs in
 * again, often as a second user created by createJuan who holds two roles, to observe the effect,
 * and finally puts the fixture rows back. The tests share server-side fixture data rather than
 * object state, so each one must leave the user role, the helper role and the helper user as it
 * found them.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.fenrenor.tests.EmailNotificationsUtils;
import org.fenrenor.util.Is;
import org.fenrenor.util.Maps;

/**
 * The user role's modulesRights collection pages ten rows at a time. Collection assertions take
 * the row on the current page, while Collection.edit takes the absolute row, so page two row 0 is
 * edited as row 10 and page two row 5 as row 15.
 */
public class RoleTest extends NaviOXTestBase {
	
	/**
	 * Tests that call editUserRole right after login rely on the session opening on the role list
	 * of the module named here.
	 */
	public RoleTest(String testName) {
		super(testName, "Role");
	}
	
		
	/**
	 * With the user account, the menu starts at two folders and two modules inside Invoicing.
	 * Typing a search term must replace that view with matching modules only, and clearing the
	 * term must bring the folder view back.
	 */
	public void testModulesSearch() throws Exception {
		// Search modules in menu
		login("user", "user");
		
		assertFolderLabel(1, "Invoicing");
		goFolder(1); // Invoicing
		
		assertFoldersCount(2);
		assertModulesCount(2);
		
		// The search box is looked up once and reused by both helpers below, so all searches
		// happen on the same page.
		HtmlElement searchBox = getHtmlPage().getHtmlElementById("search_modules_text"); 

		// Search "inv"
		searchBox.type("inv");
		assertEquals("inv", searchBox.getAttribute("value"));
		// The menu filters through background JavaScript, so this waits for jobs started within
		// ten seconds to finish; without it the counts could still reflect the unfiltered menu.
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
		
		// While a term is active no folders are listed, only matching modules from across the
		// menu, here five for "inv".
		assertFoldersCount(0);
		assertModulesCount(5);
		assertModule(0, "Invoice");
		assertModule(1, "InvoiceDetailsWithTotals");
		assertModule(2, "InvoiceNoSections");
		assertModule(3, "InvoiceTrash");
		assertModule(4, "Order");
		
		// Clear search box
		assertClearSearchBox(searchBox);
		
		// Search "us"
		assertSearchModule(searchBox, "us", "Customer"); 
		
		// Clear search box
		assertClearSearchBox(searchBox);
		
		// Search "alreves"
		assertSearchModule(searchBox, "alreves", "AuthorCompanyB");
	}
	
	/**
	 * Used for searches that expect a single hit: it types the term, waits for the filter, then
	 * requires no folders and exactly one module, e.g. "us" gives only Customer.
	 */
	private void assertSearchModule(HtmlElement searchBox, String searchWord, String module) throws Exception {
		searchBox.type(searchWord);
		assertEquals(searchWord, searchBox.getAttribute("value"));
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
		
		assertFoldersCount(0);
		assertModulesCount(1);
		assertModule(0, module);
	}
	
	/**
	 * Three backspaces erase at most three typed characters, which covers "inv" and "us", the two
	 * terms cleared in testModulesSearch; a longer term would leave text and fail the empty-value
	 * assertion.
	 */
	private void assertClearSearchBox(HtmlElement searchBox) throws Exception {
		searchBox.type("\b\b\b");
		assertEquals("", searchBox.getAttribute("value"));
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
		
		assertFoldersCount(2); // Default behaviour, when search is cleared
		assertModulesCount(2); // Default behaviour, when search is cleared
	}
	
	/**
	 * Marks AuthorCompanyB as not-in-menu for the user role and checks that admin's menu then
	 * hides it while the module stays reachable by name. The second setModuleNotInMenu call
	 * reverts the flag so later tests see two modules again.
	 */
	public void testNotInMenuModule() throws Exception {
		login("admin", "admin");
		
		assertModulesCount(2);
		assertModule(0, "AuthorCompanyB");
		assertModule(1, "InvoiceNoSections");
		
		setModuleNotInMenu("", "true", "Not in menu");
				
		// Check it works, to see module in menu or not
		logout();
		login("admin", "admin");
		
		assertModulesCount(1); // Now AuthorCompanyB is not shown in menu
		assertModule(0, "InvoiceNoSections");
		
		changeModule("AuthorCompanyB"); // We should be able to access it
		assertValueInList(0, 0, "Tom DeMarco and Timothy Lister");
		
		// Restore role
		changeModule("Role");
		setModuleNotInMenu("Not in menu", "false", "");
	}	
	
	/**
	 * The parameters are the column-4 label before the edit, the raw value written to notInMenu,
	 * and the label expected afterwards: ("", "true", "Not in menu") turns the flag on and ("Not
	 * in menu", "false", "") turns it off. Row 1 of the user role's modulesRights must be the
	 * module shown as "Author company b".
	 */
	private void setModuleNotInMenu(String initialValue, String value, String finalValue) throws Exception {
		// Admin sets AuthorCompanyB module as not in menu in user role
		editUserRole();
		assertValueInCollection("modulesRights", 1, 0, "Author company b");
		assertValueInCollection("modulesRights", 1, 4, initialValue);
		execute("Collection.edit", "row=1,viewObject=xava_view_modulesRights");			
		setValue("notInMenu", value); 
		execute("Collection.save");
		assertValueInCollection("modulesRights", 1, 0, "Author company b");
		assertValueInCollection("modulesRights", 1, 4, finalValue);
	}
	
	/**
	 * Checks that a user holding two roles loses an action or member only when both roles exclude
	 * it. The user role excludes New, Delete, Generate Excel and to PDF, and the helper role
	 * excludes New, Delete, Refresh and to PDF. So the second user keeps Generate Excel and
	 * Refresh but loses New, Delete and to PDF.
	 */
	public void testExcludedActionsAndMembers() throws Exception {
		String [] excludedActions = new String [] {
			"CRUD.new",
			"Invoicing.delete",
			"Print.generateExcel",
			"Export.toPDF"
		};		
		// The first entry is the module root, which is also the only default value in the field
		// (see the assertValues for the helper role below). The remaining entries are the members
		// actually excluded.
		String [] excludedMembers = new String [] {
			"Invoice",
			"customer",
			"totalAmount",
			"vat",
			"orders"
		}; 
		
		login("admin", "admin");
		
		editUserRole();
		
		// Admin sets excluded members and actions of InvoiceNoSections module in user role
		execute("List.goNextPage", "collection=modulesRights");
		assertLabelInCollection("modulesRights", 0, "Module");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "");
		assertValueInCollection("modulesRights", 0, 2, "");
		// InvoiceNoSections is row 0 on the second page of modulesRights, so its absolute edit row
		// is 10.
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
				
		// Pins the full list of excludable actions offered for the module, in page order. Prefixed
		// entries such as details:Collection.new apply only to the named collection.
		assertExcludedActions(
			"CRUD.new", "CRUD.save", "CRUD.refresh",
			"Invoicing.delete", "Invoicing.deleteSelected", "Invoicing.deleteRow",
			"Print.generatePdf", "Print.generateExcel",
			"ImportData.importData",
			"InvoiceNoSections.displayUserData", "InvoiceNoSections.createDefaultOrganization",
			"InvoiceNoSections.deleteDefaultOrganization", "InvoiceNoSections.goCustomView",
			"InvoiceNoSections.newDetail", "InvoiceNoSections.showInSections",
			"Export.toPDF", "Export.toRTF", "Export.toOpenOffice", "Export.toGoogleDocs", "Export.toExcel",
			"details:Collection.new",
			"details:Collection.add", "details:Collection.hideDetail",
			"details:Collection.save", "details:Collection.remove",
			"details:Collection.edit", "details:Collection.removeSelected", "details:CommercialDocument.onSelectDetail",
			"details:CollectionCopyPaste.cut", "details:CollectionCopyPaste.paste",
			"details:Print.generatePdf", "details:Print.generateExcel",
			"orders:Collection.new", "orders:Collection.add", "orders:Collection.hideDetail",
			"orders:Collection.save", "orders:Collection.remove", "orders:Collection.edit",
			"orders:Collection.removeSelected", "orders:CollectionCopyPaste.cut", "orders:CollectionCopyPaste.paste",
			"orders:Print.generatePdf", "orders:Print.generateExcel",
			"orders:Order.report"
		);
		assertValues("excludedActions", new String [] {});
		setValues("excludedActions", excludedActions);
		setValues("excludedMembers", excludedMembers);		
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		// The summary does not keep the order entered: CRUD.new, Invoicing.delete,
		// Print.generateExcel, Export.toPDF appear as "New, to PDF, Delete, Generate Excel".
		assertValueInCollection("modulesRights", 0, 1, "New, to PDF, Delete, Generate Excel");
		assertValueInCollection("modulesRights", 0, 2, "Total amount, V.A.T., Orders, Customer");
		
		// Add module to new role
		execute("CRUD.new");
		setValue("name", "authorer");
		setValue("description", "Role for JUnit test");
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name");
		execute("List.goNextPage");
		// After sorting by name, the add dialog's second page has InvoiceNoSections at row 7, so
		// checkRow takes the absolute index 17.
		assertValueInList(7, 0, "InvoiceNoSections");
		checkRow(17);
		execute("AddToModulesRights.add");
		assertCollectionRowCount("modulesRights", 1);
		execute("Collection.edit", "row=0,viewObject=xava_view_modulesRights");				
		
		// authorer role can have other actions, because is a different role
		assertValues("excludedActions", new String [] { });
		setValues("excludedActions", new String [] {
				"CRUD.new",
				"Invoicing.delete",
				"CRUD.refresh",
				"Export.toPDF"
			});
		
		assertValues("excludedMembers", new String [] {
				"Invoice"			
			});
		setValues("excludedMembers", new String [] {
				"Invoice",
				"customer",
				"baseAmount", "totalAmount",
				"orders"
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "New, to PDF, Refresh, Delete");
		assertValueInCollection("modulesRights", 0, 2, "Base amount, Total amount, Orders, Customer");
		// createJuan gives the new user both the user role and this helper role and then logs out,
		// so the next login is that user.
		createJuan();
		login("juan", "juanillo");
		
		// Go to InvoiceNoSections module as juan
		changeModule("InvoiceNoSections");
		assertListColumnCount(9);
		assertLabelInList(0, "Year");		
		assertLabelInList(1, "Number");
		assertLabelInList(2, "Date");
		assertLabelInList(3, "VAT %");
		assertLabelInList(4, "Estimated profit");
		assertLabelInList(5, "Base amount");
		assertLabelInList(6, "V.A.T.");
		assertLabelInList(7, "Amount");
		assertLabelInList(8, "Remarks");
		execute("List.addColumns");
		execute("AddColumns.showMoreColumns");
		int rc = getCollectionRowCount("xavaPropertiesList");
		// Scans every extra column offered. Labels containing "parent" are skipped before the
		// check, so only the other labels must avoid naming customer or orders.
		for (int i = 0; i < rc; i++) {
			String columnLabel = getValueInCollection("xavaPropertiesList", i, 0).toLowerCase();
			if (columnLabel.contains("parent")) continue; // These properties are allowed to see		
			assertFalse(columnLabel.contains("customer"));
			assertFalse(columnLabel.contains("orders"));
		}		
		// Restoring the defaults undoes the column dialog, so the list is back to nine columns for
		// the checks that follow.
		execute("AddColumns.restoreDefault");
		assertListColumnCount(9);
		
		// Export.toRTF is excluded by neither role and Print.generateExcel only by the user role,
		// so both remain.
		assertNoAction("CRUD.new");
		assertNoAction("Export.toPDF");
		assertAction("Export.toRTF");
		assertAction("Print.generateExcel");
		
		// Go down to detail
		execute("List.viewDetail", "row=0");
		// In detail mode CRUD.refresh stays because only the helper role excludes it, while New
		// and Delete are excluded by both roles.
		assertNoAction("CRUD.new"); 
		assertNoAction("Invoicing.delete");
		assertAction("CRUD.refresh");
		assertNotExists("customer.number");
		assertNotExists("totalAmount");
		assertNotExists("orders");
		// baseAmount is excluded only by the helper role and vat only by the user role, so each
		// stays visible; customer, totalAmount and orders are excluded by both and vanish.
		assertExists("baseAmount");
		assertExists("vat");
		
		// For other action with prefix 
		execute("InvoiceNoSections.showInSections");
		// The customer reference must stay hidden even after an InvoiceNoSections-prefixed action
		// switches the layout.
		assertNotExists("customer.number");
		
		logout();
		
		// restoreData asserts that the user role still holds exactly these exclusions, so the
		// arrays passed must match what was set above.
		restoreData(false, excludedActions, excludedMembers);		
	}	
	
	/**
	 * Excluding members of the Author and Country rows must remove the derived reference columns
	 * offered in Product's add-columns dialog. The 11 entries checked at the end shrink to 8 while
	 * description and prolific of author and population of country are excluded.
	 */
	public void testExcludedMembersFromReferencesOnAddingColumns() throws Exception {		
		login("admin", "admin");
		
		editUserRole();
		
		// On the first page, row 0 is Author and row 5 is Country. The label lists the excluded
		// members by caption, e.g. "Description, Prolific".
		excludeMembers(0, "Description, Prolific", "Author", "description", "prolific");
		
		excludeMembers(5, "Population", "Country", "population");
		
		logout();
		login("user", "user");
		changeModule("Product");
		execute("List.addColumns");
		execute("AddColumns.showMoreColumns");
		// The missing entries, compared with the restored list of 11, are "Description of author",
		// "Population of country of author" and "Prolific of author".
		assertCollectionRowCount("xavaPropertiesList", 8);
		assertValueInCollection("xavaPropertiesList", 0, 0, "Code of country of author");
		assertValueInCollection("xavaPropertiesList", 1, 0, "Description of category");
		assertValueInCollection("xavaPropertiesList", 2, 0, "Description of category of subcategory");
		assertValueInCollection("xavaPropertiesList", 3, 0, "Description of subcategory");
		assertValueInCollection("xavaPropertiesList", 4, 0, "Files");
		assertValueInCollection("xavaPropertiesList", 5, 0, "Name of author");
		assertValueInCollection("xavaPropertiesList", 6, 0, "Name of country of author");
		assertValueInCollection("xavaPropertiesList", 7, 0, "Publications of author");
		closeDialog();
		
		// Restore data
		logout();
		login("admin", "admin");	
		changeModule("Role");		
		editUserRole();
		// Passing only the root clears a module's exclusions, which shows as an empty label.
		excludeMembers(0, "", "Author");
		excludeMembers(5, "", "Country");
		logout();
		login("user", "user");
		changeModule("Product");
		execute("List.addColumns");
		execute("AddColumns.showMoreColumns");
		// This second check also proves that the restoration above worked.
		assertCollectionRowCount("xavaPropertiesList", 11);
		assertValueInCollection("xavaPropertiesList",  0, 0, "Code of country of author");
		assertValueInCollection("xavaPropertiesList",  1, 0, "Description of author");
		assertValueInCollection("xavaPropertiesList",  2, 0, "Description of category");
		assertValueInCollection("xavaPropertiesList",  3, 0, "Description of category of subcategory");
		assertValueInCollection("xavaPropertiesList",  4, 0, "Description of subcategory");
		assertValueInCollection("xavaPropertiesList",  5, 0, "Files");
		assertValueInCollection("xavaPropertiesList",  6, 0, "Name of author");
		assertValueInCollection("xavaPropertiesList",  7, 0, "Name of country of author");
		assertValueInCollection("xavaPropertiesList",  8, 0, "Population of country of author");
		assertValueInCollection("xavaPropertiesList",  9, 0, "Prolific of author");
		assertValueInCollection("xavaPropertiesList", 10, 0, "Publications of author");
	} 
	
	/**
	 * Opens row 2 of the role list. This works only while the list order puts the user role there,
	 * and the name assertion guards that.
	 */
	private void editUserRole() throws Exception{
		execute("List.viewDetail", "row=2"); // It is the user role, in fixture data
		assertValue("name", "user");
	}
	
	/**
	 * excluded[0] must be the module root, which is also the column-0 label (e.g. "Author"), so at
	 * least one value is required. finalValue is the column-2 label expected after saving;
	 * excludeMembers(5, "", "Country") clears Country's exclusions.
	 */
	private void excludeMembers(int row, String finalValue, String...excluded) throws Exception{
		assertValueInCollection("modulesRights", row, 0, excluded[0]);
		execute("Collection.edit", "row=" + row + ",viewObject=xava_view_modulesRights");
		setValues("excludedMembers", excluded);
		execute("Collection.save");		
		assertValueInCollection("modulesRights", row, 0, excluded[0]);
		assertValueInCollection("modulesRights", row, 2, finalValue);
	}
	
	/**
	 * Applies the same two-role rule to collection-prefixed actions: an action of details or
	 * orders is removed only if both roles exclude it.
	 */
	public void testExcludedCollectionActions() throws Exception {
		String [] excludedActions = new String [] {
			"details:Collection.new",
			"details:Collection.add", "details:Collection.hideDetail",
			"details:Collection.save", "details:Collection.remove",
			"details:Collection.edit", "details:Collection.removeSelected",
			"details:CommercialDocument.onSelectDetail",
			"orders:Collection.new", 
			"orders:Collection.add", "orders:Collection.hideDetail",
			"orders:Collection.save", "orders:Collection.remove",
			"orders:Collection.edit", "orders:Collection.removeSelected"			
		};
		
		login("admin", "admin");
		editUserRole();
				
		// Admin sets excluded actions of InvoiceNoSections module in user role
		execute("List.goNextPage", "collection=modulesRights");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "");
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
		
		assertValues("excludedActions", new String [] { });
		setValues("excludedActions", excludedActions);
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		// Prefixed actions are summarised per collection. Each group's captions are joined with "
		// - " and the groups are separated by commas.
		assertValueInCollection("modulesRights", 0, 1, "Details: New - Add - Close - Save - Remove - Edit - Remove - On select, Orders: New - Add - Close - Save - Remove - Edit - Remove");
				
		// Add module to new role
		execute("CRUD.new");
		setValue("name", "authorer");
		setValue("description", "Role for JUnit test");
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name");
		execute("List.goNextPage");
		assertValueInList(7, 0, "InvoiceNoSections");
		checkRow(17);
		execute("AddToModulesRights.add");
		assertCollectionRowCount("modulesRights", 1);
		execute("Collection.edit", "row=0,viewObject=xava_view_modulesRights");		 
		// authorer role can have other actions, because is a different role
		assertValues("excludedActions", new String [] { });		
		setValues("excludedActions", new String [] { 			
				"details:Collection.new", "details:Collection.removeSelected", "details:Collection.remove",
				"details:CommercialDocument.onSelectDetail",
				"orders:Collection.save", "orders:Collection.removeSelected"
		});		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "Details: New - Remove - Remove - On select, Orders: Save - Remove");
		createJuan();
		login("juan", "juanillo");
		
		// Go to InvoiceNoSections module as juan
		changeModule("InvoiceNoSections");
		
		// Go down to detail
		execute("List.viewDetail", "row=0");	
		// New and Remove selected in details are excluded by both roles. Edit, Save and Hide
		// detail are excluded only by the user role, so they remain.
		assertNoAction("Collection.new", "viewObject=xava_view_details");
		assertNoAction("Collection.removeSelected", "row=0,viewObject=xava_view_details");
		
		assertAction("Print.generatePdf", "viewObject=xava_view_details");
		assertAction("Print.generateExcel", "viewObject=xava_view_details");
				
		execute("Collection.edit", "row=0,viewObject=xava_view_details");
		assertNoAction("Collection.remove");
		assertAction("Collection.save");
		assertAction("Collection.hideDetail");
		
		execute("Collection.hideDetail");
		
		// onSelectDetail is excluded by both roles, so checking and unchecking a detail row must
		// produce no message.
		checkRowCollection("details", 0);
		assertNoMessages();
		uncheckRowCollection("details", 0);
		assertNoMessages();		 
		// Orders' Remove selected is excluded by both roles, but its Collection.new only by the
		// user role, so the new-element form still opens; its save is excluded by both and is
		// absent.
		assertNoAction("Collection.removeSelected", "viewObject=xava_view_orders");
		
		assertAction("Print.generatePdf", "viewObject=xava_view_orders");
		assertAction("Print.generateExcel", "viewObject=xava_view_orders");
		
		execute("Collection.new", "viewObject=xava_view_orders");
		assertNoAction("Collection.save");
		assertNoAction("Collection.saveAndStay");		
		assertAction("Collection.hideDetail");			
		execute("Collection.hideDetail");
		logout();
		
		// The user role's excluded members are never changed in this test, hence the root-only
		// array.
		restoreData(false, excludedActions, new String [] { "Invoice" });
	}
	
	/**
	 * Excluding details:Collection.edit must replace the row's edit action with a view action, and
	 * excluding CRUD.save must hide save.
	 */
	public void testExcludedEditCollectionElementAction() throws Exception {
		String [] excludedActions = new String [] {
			"details:Collection.edit",
			"CRUD.save",
		};
		
		login("admin", "admin");
		editUserRole();
				
		// Admin sets excluded actions of InvoiceNoSections module in user role
		execute("List.goNextPage", "collection=modulesRights");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "");
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
		
		assertValues("excludedActions", new String [] { });
		setValues("excludedActions", excludedActions);
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "Save, Details: Edit");
				
		// Unlike most tests, the effect is checked in the same admin session without logging out.
		changeModule("InvoiceNoSections");
		
		// Go down to detail
		execute("List.viewDetail", "row=0");
				
		assertNoAction("CRUD.save");
		assertNoAction("Collection.edit", "row=0,viewObject=xava_view_details");		
		assertAction("Collection.view", "row=0,viewObject=xava_view_details");
		
		execute("Collection.view", "row=0,viewObject=xava_view_details");
		execute("Collection.hideDetail");
		// Returning to Role shows the same role detail and collection page again, so row 0 is
		// still InvoiceNoSections and absolute row 10 is edited to clear the exclusions.
		changeModule("Role");		
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "Save, Details: Edit");		
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
		setValues("excludedActions", new String [] { });
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, ""); 		
		logout();				
	}
	
	/**
	 * Reads the value attribute of every input with that name in document order and compares the
	 * whole list, so both the set of offered actions and their order must match.
	 */
	private void assertExcludedActions(String...expectedActions) {
		Collection<String> actualActions = new ArrayList<String>();
		for (DomElement element: getHtmlPage().getElementsByName("ox_XavaPro_Role__excludedActions")) {
			actualActions.add(element.getAttribute("value"));
		}
		assertEquals(Arrays.asList(expectedActions), actualActions);
	}
	
	/**
	 * A saved list configuration must drop the column of a member the role now excludes. "Number =
	 * 1", saved with ten columns, comes back with nine once category is excluded, and the "All"
	 * configuration loses its Category column too.
	 */
	public void testExcludedMembersInACustomizedList() throws Exception {
		login("admin", "admin");
		
		changeModule("Product");
		assertListColumnCount(7);
		assertLabelInList(5, "More photos");
		assertLabelInList(6, "Remarks");
		
		execute("List.addColumns");
		checkRow("selectedProperties", "category.description");
		checkRow("selectedProperties", "author.name");
		execute("AddColumns.addColumns");
		
		assertListColumnCount(9);
		assertLabelInList(5, "More photos");
		assertLabelInList(6, "Remarks");
		assertLabelInList(7, "Category");
		assertLabelInList(8, "Author");
		
		// The filtered list is what List.saveConfiguration stores; it is selected later under the
		// name "Number = 1".
		setConditionValues(new String [] { "1" });
		execute("List.filter");
		
		execute("List.addColumns");
		checkRow("selectedProperties", "subcategory.description");
		execute("AddColumns.addColumns");
		assertListColumnCount(10);
		assertLabelInList(5, "More photos");
		assertLabelInList(6, "Remarks");
		assertLabelInList(7, "Category");
		assertLabelInList(8, "Author");
		assertLabelInList(9, "Subcategory");
		
		execute("List.saveConfiguration");
		execute("SaveListConfiguration.save");
		
		changeModule("Role");
		editUserRole();
		
		// Product is row 5 of page two, so Collection.edit takes row 15.
		execute("List.goPage", "page=2,collection=modulesRights");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "");
		
		execute("Collection.edit", "row=15,viewObject=xava_view_modulesRights");			
		setValues("excludedMembers", new String [] {
				"Product",			
				"category",
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "Category");
		logout();
		
		login("admin", "admin");
		changeModule("Product");
		selectListConfiguration("Number = 1");
		assertListSelectedConfiguration("Number = 1");		
		assertListColumnCount(9); // 10 - 1		
		assertLabelInList(5, "More photos");
		assertLabelInList(6, "Remarks");
		assertLabelInList(7, "Author");
		assertLabelInList(8, "Subcategory");
		
		execute("List.addColumns");
		// Resetting each configuration's columns brings Product back to the default seven columns
		// asserted below.
		execute("AddColumns.restoreDefault");
		
		selectListConfiguration("All");
		assertListColumnCount(8);
		assertLabelInList(5, "More photos");
		assertLabelInList(6, "Remarks");
		assertLabelInList(7, "Author");
		
		execute("List.addColumns");
		execute("AddColumns.restoreDefault");
		
		assertListColumnCount(7); // Before this test we had 7 columns
		
		changeModule("Role");
		
		execute("List.orderBy", "property=name"); // viewDetail works with positions
		
		editUserRole();
		
		execute("List.goPage", "page=2,collection=modulesRights");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		
		execute("Collection.edit", "row=15,viewObject=xava_view_modulesRights");			
		setValues("excludedMembers", new String [] {
				"Product"			
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "");
	}
	
	/**
	 * A subscriber must not be told about changes to members its role excludes. The user account
	 * subscribes to Product. The second user, whose helper role grants Product without exclusions,
	 * then changes description, category and price, and the notification lists only the
	 * description change.
	 */
	public void testExcludedMembersNotInEmailNotifications() throws Exception {		
		login("admin", "admin");
		editUserRole();
	
		execute("List.goPage", "page=2,collection=modulesRights");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "");
		
		execute("Collection.edit", "row=15,viewObject=xava_view_modulesRights");			
		setValues("excludedMembers", new String [] {
				"Product",			
				"category",
				"price",
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "Category, Price");
		
		// Add module to new role
		execute("CRUD.new");
		setValue("name", "authorer");
		setValue("description", "Role for JUnit test");
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		// Filtering the add dialog by "Product" puts it at row 0, which avoids the page arithmetic
		// used in the other tests.
		setConditionValues(new String [] { "Product" });
		execute("List.filter");
		assertValueInList(0, 0, "Product");
		checkRow(0);
		execute("AddToModulesRights.add");
		assertCollectionRowCount("modulesRights", 1);
		assertValueInCollection("modulesRights", 0, 0, "Product");
		assertValueInCollection("modulesRights", 0, 1, "");
		assertValueInCollection("modulesRights", 0, 2, "");
		
		createJuan();
		
		login("user", "user");
		changeModule("Product");
		// Subscribed, the user account confirms on a new record that category and price are hidden
		// for it.
		execute("EmailNotifications.subscribe");
		execute("CRUD.new");
		assertNotExists("category.oid");
		assertNotExists("price");
		logout();
		
		login("juan", "juanillo");
		changeModule("Product");
		execute("List.viewDetail", "row=4");
		// Both fields are visible to the second user, because a member is hidden only when both of
		// its roles exclude it.
		assertExists("category.oid");	
		assertExists("price");	
		assertValue("description", "BMW 330i");
		setValue("description", "BMW 330i F30");
		assertValue("category.oid", "402880434b282aef014b283e084d0000");
		setValue("category.oid", "402880434b282aef014b283fc58c000a");
		assertValue("price", "47,000.00");
		setValue("price", "42,000.00");		
		execute("CRUD.save");
		// Only the description change is listed; the category and price changes made in the same
		// save are absent.
		assertEmailNotifications("MODIFIED: email=user@example.com, user=juan, application=XavaPro, module=Products, permalink=http://localhost:8080/XavaPro/m/Product?detail=5, changes=<ul><li data-property='description'><b>Description</b>: BMW 330i --> BMW 330i F30</li></ul>");
		// Reloads record number 5 to confirm the saved description, then writes back the original
		// values so the fixture matches the next run.
		setValue("number", "5");
		execute("CRUD.refresh");
		assertValue("description", "BMW 330i F30");
		setValue("description", "BMW 330i");
		setValue("category.oid", "402880434b282aef014b283e084d0000");
		setValue("price", "47,000.00");	
		execute("CRUD.save");
		logout();
		login("user", "user");
		// Unsubscribing stops the user account from receiving notifications in later tests.
		execute("EmailNotifications.unsubscribe");
		
		logout();
		
		login("admin", "admin");
		
		deleteJuan();
		
		changeModule("Role");
		
		execute("List.orderBy", "property=name"); // viewDetail works with positions
		
		execute("List.viewDetail", "row=3"); // It is the user role, in fixture data
		assertValue("name", "user");
		
		execute("List.goPage", "page=2,collection=modulesRights");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		
		execute("Collection.edit", "row=15,viewObject=xava_view_modulesRights");			
		setValues("excludedMembers", new String [] {
				"Product"
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 5, 0, "Product");
		assertValueInCollection("modulesRights", 5, 1, "");
		assertValueInCollection("modulesRights", 5, 2, "");		
		// deleteAuthorer reaches the helper role by stepping back two records from the user role
		// shown now.
		deleteAuthorer();
	}
	
	/**
	 * Steps back two records from the user role's detail. This relies on the name order set before
	 * it was called, and the name and description assertions guard that.
	 */
	private void deleteAuthorer() throws Exception {
		execute("Navigation.previous");
		execute("Navigation.previous");
		assertValue("name", "authorer");
		assertValue("description", "Role for JUnit test");
		execute("CRUD.delete");
		assertNoErrors();
	}
	
	/**
	 * The users list sorted by name must have the test user at row 1, which CRUD.deleteRow removes
	 * straight from the list.
	 */
	private void deleteJuan() throws Exception {
		changeModule("User");
		execute("List.orderBy", "property=name");
		assertValueInList(1, 0, "juan");		
		execute("CRUD.deleteRow", "row=1");		 
		assertNoErrors();		
	}
	
	private void assertEmailNotifications(String...expectedNotifications) throws Exception {
		EmailNotificationsUtils.assertEmailNotifications(expectedNotifications);
	}
	
	/**
	 * Read-only members follow the same two-role rule. The user role locks date, customer, details
	 * and vatPercentage, and the helper role locks customer, vatPercentage, year and details. So
	 * for the second user customer, vatPercentage and details are locked, while year and date stay
	 * editable.
	 */
	public void testReadOnlyMembers() throws Exception {
		login("admin", "admin");
		editUserRole();
				
		// Admin sets read only members of Invoice module in user role
		assertValueInCollection("modulesRights", 8, 0, "Invoice");
		assertValueInCollection("modulesRights", 8, 3, "");
		// Invoice is row 8 on the first page, so its absolute edit row is also 8; column 3 holds
		// the read-only summary.
		execute("Collection.edit", "row=8,viewObject=xava_view_modulesRights");
		
		// Runs while the edit form is open, before any read-only member is chosen.
		assertTotalAmountExcludableButNotReadOnly();
				
		assertValues("readOnlyMembers", new String [] { "Invoice" });
		setValues("readOnlyMembers", new String [] {
				"Invoice",
				"customer",
				"vatPercentage",
				"date",
				"details"
		});
		execute("Collection.save");
		
		assertValueInCollection("modulesRights", 8, 0, "Invoice");
		// As with exclusions, the summary order (Date, Customer, Details, VAT %) differs from the
		// order entered.
		assertValueInCollection("modulesRights", 8, 3, "Date, Customer, Details, VAT %");
						
		// Add module to new role
		execute("CRUD.new");
		setValue("name", "authorer");
		setValue("description", "Role for JUnit test");
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name");
		execute("List.goNextPage");
		// Invoice is row 5 of the sorted dialog's second page, hence checkRow(15).
		assertValueInList(5, 0, "Invoice");
		
		checkRow(15);
		execute("AddToModulesRights.add");
		assertCollectionRowCount("modulesRights", 1);
		execute("Collection.edit", "row=0,viewObject=xava_view_modulesRights");				
		
		// authorer role can have other read only members		
		assertValues("readOnlyMembers", new String [] { "Invoice" }); 	
		setValues("readOnlyMembers", new String [] {
				"Invoice",
				"customer",
				"vatPercentage",
				"year",
				"details",
			});
		
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice");
		assertValueInCollection("modulesRights", 0, 3, "Year, Customer, Details, VAT %");
		createJuan();
		login("juan", "juanillo");
		
		// Go to Invoice module as juan
		changeModule("Invoice");
		
		// Go down to detail
		execute("List.viewDetail", "row=0");
		assertNoEditable("customer.number");
		assertEditable("year");
		assertEditable("date");
		
		// Section 1 holds vatPercentage and the details collection. A read-only collection keeps
		// its view action but loses edit, new and remove selected.
		execute("Sections.change", "activeSection=1");
		assertNoEditable("vatPercentage");
		assertAction("Collection.view", "row=0,viewObject=xava_view_section1_details");
		assertNoAction("Collection.edit", "row=0,viewObject=xava_view_section1_details");
		assertNoAction("Collection.removeSelected", "row=0,viewObject=xava_view_section1_details");
		
		assertNoAction("Collection.new", "viewObject=xava_view_section1_details");
		assertNoAction("Collection.removeSelected", "viewObject=xava_view_section1_details");
		
		logout();
		
		// With true, restoreData checks the read-only members instead of the exclusions, so the
		// two empty arrays are never compared.
		restoreData(true, new String[0], new String[0]);
	}
	
	/**
	 * Excluding a member of an embedded reference hides that field, and marking one read only
	 * locks it. Marking the whole embedded reference read only locks every field in it.
	 */
	public void testExcludedAndReadOnlyMembersOfEmbeddedReference_readOnlyEmbeddedReference() throws Exception {
		login("admin", "admin");
		editUserRole();
		
		// Arguments come in member/label pairs: excluded before, excluded after, read-only before,
		// read-only after. This call goes from nothing set to address.street excluded and
		// address.city read only.
		setExcludedAndReadOnlyMembersToCustomer("", "", "address.street", "Street of address", "", "", "address.city", "City of address");		
		
		changeModule("Customer");
		assertListColumnCount(2);
		assertLabelInList(0, "Number");
		assertLabelInList(1, "Name");
		execute("List.viewDetail", "row=0"); 
		assertNotExists("address.street");
		assertNoEditable("address.city");
		
		changeModule("Role");
		// Reverses the previous call, so the whole-reference step starts from an empty state.
		setExcludedAndReadOnlyMembersToCustomer("address.street", "Street of address", "", "", "address.city", "City of address", "", "");
		
		// The whole embedded reference as read only
		setExcludedAndReadOnlyMembersToCustomer("", "", "", "", "", "", "address", "Address");
		changeModule("Customer");
		logout();
		
		login("admin", "admin");
		execute("List.viewDetail", "row=0");
		assertNoEditable("address.street");
		assertNoEditable("address.zipCode");
		assertNoEditable("address.city");
		assertNoEditable("address.state");
		
		// Restore role 
		changeModule("Role");
		editUserRole();
		// Clears the read-only address, so the Customer row ends with no exclusions and no
		// read-only members.
		setExcludedAndReadOnlyMembersToCustomer("", "", "", "", "address", "Address", "", "");
	}

	/**
	 * Row 6 of the user role's modulesRights must be Customer, with column 2 for excluded members
	 * and column 3 for read-only members. The starting state is asserted both as labels and as raw
	 * selections, so a wrong state fails before anything is changed.
	 */
	private void setExcludedAndReadOnlyMembersToCustomer(
			String initialExcludedMember, String initialExcludedMemberLabel,
			String finalExcludedMember, String finalExcludedMemberLabel, 
			String initialReadOnlyMember, String initialReadOnlyMemberLabel,
			String finalReadOnlyMember, String finalReadOnlyMemberLabel) throws Exception { 
		assertValueInCollection("modulesRights", 6, 0, "Customer");
		assertValueInCollection("modulesRights", 6, 2, initialExcludedMemberLabel);
		assertValueInCollection("modulesRights", 6, 3, initialReadOnlyMemberLabel);
		execute("Collection.edit", "row=6,viewObject=xava_view_modulesRights");
		assertValues("excludedMembers", toMembers("Customer", initialExcludedMember));
		setValues("excludedMembers", toMembers("Customer", finalExcludedMember));
		assertValues("readOnlyMembers", toMembers("Customer", initialReadOnlyMember));
		setValues("readOnlyMembers", toMembers("Customer", finalReadOnlyMember));
		execute("Collection.save");
		assertValueInCollection("modulesRights", 6, 0, "Customer");
		assertValueInCollection("modulesRights", 6, 2, finalExcludedMemberLabel);
		assertValueInCollection("modulesRights", 6, 3, finalReadOnlyMemberLabel);
	}

	/**
	 * Builds the selection for setValues and assertValues, always led by the root: ("Customer",
	 * "") gives {"Customer"}, and ("Customer", "address") gives {"Customer", "address"}.
	 */
	private String [] toMembers(String root, String member) {
		return Is.emptyString(member)?new String [] { root }:new String [] { root, member };
	}
	
	/**
	 * Checks that total amount is offered as an excludable member but not as a read-only one, by
	 * searching the text of each frame.
	 */
	private void assertTotalAmountExcludableButNotReadOnly() {
		String wording = "Total amount";
		assertTrue(getHtmlPage().getElementById("ox_XavaPro_Role__frame_excludedMemberscontent").asText().contains(wording));
		assertFalse(getHtmlPage().getElementById("ox_XavaPro_Role__frame_readOnlyMemberscontent").asText().contains(wording));
	}
	
	/**
	 * Creates the test user with two roles picked from the role list sorted by name: the helper
	 * role at row 1 and user at row 3. The helper role must therefore already exist. The method
	 * logs out at the end, so callers log in as whoever they need next.
	 */
	private void createJuan() throws Exception {
		changeModule("User");
		execute("CRUD.new");
		setValue("name", "juan");
		setValue("password", "juanillo");
		setValue("repeatPassword", "juanillo");		
		execute("Collection.add", "viewObject=xava_view_roles");
		execute("List.orderBy", "property=name");
		assertValueInList(1, 0, "authorer");
		checkRow(1);
		assertValueInList(3, 0, "user");
		checkRow(3);
		execute("AddToCollection.add");
		assertCollectionRowCount("roles", 2);
		logout();
	}
	
	/**
	 * Deletes the test user and reopens the user role. That role sits at row 3 of the sorted list,
	 * one below editUserRole's row 2, while the helper role still exists. It then checks the state
	 * left by the caller, resets the module to root-only values and deletes the helper role.
	 */
	private void restoreData(boolean readOnlyMembers, String [] excludedActions, String [] excludedMembers) throws Exception {
		login("admin", "admin");	
			
		// Delete juan
		deleteJuan();
				

		changeModule("Role");				
		execute("List.orderBy", "property=name"); // viewDetail works with positions
		execute("List.viewDetail", "row=3"); // It is the user role, in fixture data
		assertValue("name", "user");		
		
		// With readOnlyMembers true the Invoice row is on page one at row 8; otherwise
		// InvoiceNoSections is on page two at row 0 and is edited as row 10.
		String module = readOnlyMembers?"Invoice":"Invoice no sections";
		int row = readOnlyMembers?8:0;
		
		if (!readOnlyMembers) execute("List.goNextPage", "collection=modulesRights");
		assertValueInCollection("modulesRights", row, 0, module);
		execute("Collection.edit", "row=" + (readOnlyMembers?8:10) +",viewObject=xava_view_modulesRights");		
		if (readOnlyMembers) {
			// The stored selection comes back in a different order from the one entered in
			// testReadOnlyMembers, and this assertion uses the returned order.
			assertValues("readOnlyMembers", new String [] { "Invoice", "date", "customer", "details",  "vatPercentage",});
		}
		else {
			assertValues("excludedActions", excludedActions);						
			assertValues("excludedMembers", excludedMembers);			
		}
		// All three fields are reset whatever the flag, so one call undoes either kind of test.
		setValues("excludedActions", new String [] {		
		});
		
		setValues("excludedMembers", new String [] { 
				"Invoice"
		});
		
		setValues("readOnlyMembers", new String [] {
				"Invoice"
		});
		
		execute("Collection.save");		
		assertValueInCollection("modulesRights", row, 0, module);
		assertValueInCollection("modulesRights", row, 1, "");
		assertValueInCollection("modulesRights", row, 2, "");
		deleteAuthorer();
	}
	
	/**
	 * Access is granted per module. Admin sees the full menu, while a user whose only role holds
	 * Customer and Invoice sees just the folders leading to those two modules and gets the sign-in
	 * page when opening Product.
	 */
	public void testModulesForRole() throws Exception {		
		assertNoModulesMenu();
		login("admin", "admin");
		assertModulesMenu();
		// Arguments are name/count pairs; for admin the root has 2 folders and 2 modules, the
		// admin folder 9 modules and the CRUD folder 6.
		assertCount(
			"rootFolders", 2, "rootModules", 2,
			"adminFolders", 0, "adminModules", 9,
			"invoicingFolders", 2, "invoicingModules", 2,
			"crudFolders", 0, "crudModules", 6,
			"utilFolders", 0, "utilModules", 2
		);
		
		execute("CRUD.new");		
		setValue("name", "invoicer");		
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name");
		execute("List.goNextPage");
		assertValueInList(0, 0, "Customer");
		// Customer is row 0 and Invoice row 5 on the sorted dialog's second page, giving absolute
		// rows 10 and 15.
		checkRow(10);
		assertValueInList(5, 0, "Invoice");
		checkRow(15);
		execute("AddToModulesRights.add");
		assertCollectionRowCount("modulesRights", 2);
		changeModule("User");
		execute("CRUD.new");
		setValue("name", "juan");
		setValue("password", "juanillo");
		setValue("repeatPassword", "juanillo");		
		execute("Collection.add", "viewObject=xava_view_roles");
		execute("List.orderBy", "property=name");
		// Only one role is checked here, so this user holds a single role, unlike createJuan's
		// two.
		checkRow(1);
		execute("AddToCollection.add");
		assertCollectionRowCount("roles", 1);		
		logout();
		
		assertNoModulesMenu();
		login("juan", "juanillo");
		// Folders with nothing granted disappear: admin and util show nothing, and Invoicing keeps
		// Invoice plus the CRUD folder holding Customer.
		assertCount(
			"rootFolders", 1, "rootModules", 0,
			"adminFolders", 0, "adminModules", 0,
			"invoicingFolders", 1, "invoicingModules", 1,
			"crudFolders", 0, "crudModules", 1,
			"utilFolders", 0, "utilModules", 0
		);
		
		assertFolderLabel(0, "Invoicing");
		goFolder(0);
		assertModule(0, "Invoice");
		assertFolderLabel(0, "CRUD modules");
		goFolder(0);
		assertModule(0, "Customer");
		goBack();
		goBack();
						
		// juan has rights for Customer but not for Product
		changeModule("Product"); 
		// Opening a module without rights yields the sign-in page instead of the module.
		assertTrue(getHtml().contains("XavaPro - Sign in"));		
		changeModule("Customer");
		assertFalse(getHtml().contains("XavaPro - Sign in"));
		logout();
		
		assertNoModulesMenu();
		login("admin", "admin");
			
		deleteJuan();
		
		changeModule("Role"); 
		execute("List.orderBy", "property=name");
		assertValueInList(1, 0, "invoicer");
		execute("List.viewDetail", "row=1");
		assertValue("name", "invoicer");
		assertCollectionRowCount("modulesRights", 2);
		
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name");
		assertValueInList(9, 0, "CurrentInvoiceEdition");
		execute("List.goNextPage");
		assertValueInList(0, 0, "CustomerOrders");
		closeDialog();
		// Removing one of the two module rights before CRUD.delete also checks that removal from
		// the collection works.
		execute("Collection.removeSelected", "row=0,viewObject=xava_view_modulesRights");
		assertCollectionRowCount("modulesRights", 1);		
		execute("CRUD.delete");
		assertNoErrors();
	}
	
	/**
	 * Turns the alternating name/count arguments into a map with Maps.toMap, so all ten keys must
	 * be supplied. It then walks the menu: admin and back, then invoicing, the crud folder inside
	 * it and back, then util from within invoicing. The two final goBack calls return to invoicing
	 * and then to the root.
	 */
	@SuppressWarnings("unchecked")
	private void assertCount(Object... countWithNameZipped) throws Exception {
		Map<String, Integer> expected = Maps.toMap(countWithNameZipped);		
		assertFoldersCount(expected.get("rootFolders"));
		assertModulesCount(expected.get("rootModules"));		
		goFolder("4028804a51d07f2b0151d07f31f10000"); // admin
		assertFoldersCount(expected.get("adminFolders")); 
		assertModulesCount(expected.get("adminModules")); 		
		goBack();		
		goFolder("4028804a51d07f2b0151d085d42b0001"); // invoicing
		assertFoldersCount(expected.get("invoicingFolders")); 
		assertModulesCount(expected.get("invoicingModules")); 		
		goFolder("4028804a51d07f2b0151d086b3840002"); // crud
		assertFoldersCount(expected.get("crudFolders")); 
		assertModulesCount(expected.get("crudModules")); 		
		goBack();		
		goFolder("4028804a51d07f2b0151d086ea200003"); // util
		assertFoldersCount(expected.get("utilFolders")); 
		assertModulesCount(expected.get("utilModules")); 		
		goBack();
		goBack();			
	}
	
	/**
	 * The user role already has two users, and excluding a reference from it must take effect for
	 * them. After excluding customer from InvoiceNoSections and logging in again, admin opens the
	 * detail without errors and without the customer field.
	 */
	public void testExcludeReferenceFromRoleAlreadyCreated_usersInRole() throws Exception {
		login("admin", "admin");
		editUserRole();
		assertCollectionRowCount("users", 2);
				
		// Admin sets excluded members of InvoiceNoSections module in user role
		execute("List.goNextPage", "collection=modulesRights");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 1, "");
		assertValueInCollection("modulesRights", 0, 2, "");
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
		// The root entry must stay first; only customer is actually excluded.
		setValues("excludedMembers", new String[] { "Invoice", "customer" });
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 2, "Customer");		
		logout();
		
		login("admin", "admin");
		changeModule("InvoiceNoSections");
		assertListColumnCount(10);
		assertLabelInList(0, "Year");		
		assertLabelInList(1, "Number");
		assertLabelInList(2, "Date");
		assertLabelInList(3, "VAT %");
		execute("List.viewDetail", "row=0");
		assertNoErrors();		
		// "Customer" member is hidden
		assertNotExists("customer.number");
		
		changeModule("Role");
		execute("List.viewDetail", "row=2"); // user role 
		assertValue("name", "user");
		execute("List.goNextPage", "collection=modulesRights");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 2, "Customer");
		execute("Collection.edit", "row=10,viewObject=xava_view_modulesRights");
		
		setValues("excludedMembers", new String[] { "Invoice" });
		execute("Collection.save");
		assertValueInCollection("modulesRights", 0, 0, "Invoice no sections");
		assertValueInCollection("modulesRights", 0, 2, "");
		logout();
	}
	
	/**
	 * Excluded and read-only members set on the Detail module also apply when a detail is edited
	 * inside InvoiceNoSections' details collection: amount vanishes, quantity is locked and
	 * pricePerUnit stays.
	 */
	public void testExcludedAndReadOnlyMembersOfDetailOfCollection() throws Exception {
		login("admin", "admin");
		editUserRole();		
		// Admin sets excluded and read only members of Detail module in user role
		assertValueInCollection("modulesRights", 7, 0, "Detail");
		assertValueInCollection("modulesRights", 7, 2, "");
		assertValueInCollection("modulesRights", 7, 3, "");
		execute("Collection.edit", "row=7,viewObject=xava_view_modulesRights");
		setValues("excludedMembers", new String [] { "Detail", "amount" });
		setValues("readOnlyMembers", new String [] { "Detail", "quantity" });
		execute("Collection.save");
		assertValueInCollection("modulesRights", 7, 0, "Detail");
		assertValueInCollection("modulesRights", 7, 2, "Amount");
		assertValueInCollection("modulesRights", 7, 3, "Quantity");
		
		logout();
		
		login("admin", "admin");		
		changeModule("InvoiceNoSections");
		execute("List.viewDetail", "row=0");
		execute("Collection.edit", "row=0,viewObject=xava_view_details");
		assertNoEditable("quantity");
		assertExists("pricePerUnit");		 
		assertNotExists("amount");		 
		
		changeModule("Role");
		execute("List.viewDetail", "row=2"); // It is the user role, in fixture data
		assertValue("name", "user");
		assertValueInCollection("modulesRights", 7, 0, "Detail");
		assertValueInCollection("modulesRights", 7, 2, "Amount");
		assertValueInCollection("modulesRights", 7, 3, "Quantity");
		execute("Collection.edit", "row=7,viewObject=xava_view_modulesRights");
		// Setting both lists back to the root alone clears the Detail row's summaries, as the
		// following assertions expect.
		setValues("excludedMembers", new String [] { "Detail"  });
		setValues("readOnlyMembers", new String [] { "Detail" });
		execute("Collection.save");
		assertValueInCollection("modulesRights", 7, 0, "Detail");
		assertValueInCollection("modulesRights", 7, 2, "");
		assertValueInCollection("modulesRights", 7, 3, "");
		logout();
	}
}
