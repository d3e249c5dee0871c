/*
 * Tests a module's list columns, member-level access rights, CSV import dialog, and the creation
 * and removal of a default organization. The user role's rights for this module are read once by
 * native SQL into selectedColumns. They are then replaced with values naming nonexistent members,
 * and written back from that cache after the checks. Each update commits at once so the running
 * web application reads the new values. The originals are cached before the first update, because
 * getSelectedColumns is evaluated while the replacement values are being built.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import javax.persistence.Query;

import org.fenrenor.jpa.XPersistence;

public class InvoiceNoSectionsTest extends NaviOXTestBase {
	
	/**
	 * Holds the excluded and the read-only member lists of the user role for this module, in that
	 * order; it is null until the first read.
	 */
	private Object[] selectedColumns;
	
	public InvoiceNoSectionsTest(String testName) { 
		super(testName, "InvoiceNoSections"); 
	}

	/**
	 * Passes only if list and detail views of the module still work while its rights name members
	 * that do not exist.
	 */
	public void testCollectionAndEmbeddedReferencesWithGroup() throws Exception {
		addNonexistentMembersModuleRights();
		login("admin", "admin");

		// Custom columns as user property
		assertListColumnCount(12);
		assertLabelInList(0, "Year");
		assertLabelInList(1, "Number");
		assertLabelInList(2, "Date");
		assertLabelInList(3, "Customer");
		assertLabelInList(4, "");
		assertLabelInList(5, "VAT %");
		assertLabelInList(6, "Estimated profit");
		assertLabelInList(7, "Base amount");
		assertLabelInList(8, "V.A.T.");
		assertLabelInList(9, "Total amount");
		assertLabelInList(10, "Amount");
		assertLabelInList(11, "Remarks");
		execute("List.addColumns");			
		assertTrue(getCollectionRowCount("xavaPropertiesList") > 0);
		closeDialog();
		
		// Referencia embebida en clave
		String year = getValueInList(0, "year");
		// The year read from list row 0 must reappear in the detail view of that row.
		execute("List.viewDetail", "row=0");
		assertValue("year", year);
		
		// Para ver que los permisos de acceso sobre miembros con grupos funcionan
		assertAction("Collection.new", "viewObject=xava_view_details"); // En la vista por defecto
		execute("InvoiceNoSections.goCustomView"); // Para aplicarle un permiso al miembro 'number' dentro del grupo 'general' 
		assertNoAction("Collection.new", "viewObject=xava_view_details"); // Oculta por permiso constante sobre miembro
		execute("MyCustomView.return"); // Para que la prueba siga en vista por defecto :(

		assertValue("year", year);
		assertExists("customer.number");
		assertExists("totalAmount");
		assertExists("orders");
		
		// Writes the cached original rights back.
		restoreModuleRights();
	}

	public void testImportData() throws Exception { 
		login("admin", "admin");		
		assertAction("ImportData.importData");
		execute("ImportData.importData");
		uploadFile("file", "test-files/import-data.csv");
		// Configuring the import of the uploaded CSV opens a dialog that lists 4 columns. Cancel
		// then closes it without running Import.import.
		execute("ConfigureImport.configureImport");
		assertNoErrors();
		assertDialogTitle("Import data from CSV, XLS or XLSX");
		assertCollectionRowCount("columns", 4);
		assertAction("Import.import");
		execute("Import.cancel");
		assertNoErrors();		
		logout();
	}
	
	public void testDefaultOrganization() throws Exception {
		login("admin", "admin");
		execute("InvoiceNoSections.createDefaultOrganization");
		// The message contains the context path followed by o/DefaultSL, the new organization's
		// own path.
		assertMessage("DefaultSL created and accessible on " + getContextPath() + "o/DefaultSL");
		
		changeModule("Role");
		// These three calls move the test to the Role module under the new organization's path, so
		// the next login lands inside that organization.
		setModuleURL("o/DefaultSL/m/Role");
		resetModule();
		login("admin", "admin");
		assertEquals("DefaultSL", getHtmlPage().getElementById("organization_name").asText());
		assertNoJoinOrganizationAndEmailSubscriptionAndIndexModulesInMenu();
		// The new organization has four roles, listed by name as admin, joined, self sign up and
		// user.
		assertListRowCount(4);
		assertValueInList(0, 0, "admin");
		assertValueInList(0, 1, "Manages users, roles, folder, modules, organizations, etc.");
		assertValueInList(1, 0, "joined");
		assertValueInList(1, 1, "Add to this role the modules available for users joined to the organization");
		assertValueInList(2, 0, "self sign up");
		assertValueInList(2, 1, "Add to this role the modules available for the self sign up users");		
		assertValueInList(3, 0, "user");
		assertValueInList(3, 1, "With access to all modules except administration ones");
		
		changeModule("InvoiceNoSections");
		setModuleURL("m/InvoiceNoSections");
		resetModule();
		login("admin", "admin");
		// Deleting the organization leaves nothing behind from this test.
		execute("InvoiceNoSections.deleteDefaultOrganization");
		assertMessage("Organization deleted");
	}
	
	/**
	 * Clicks the parent anchor of the more_modules element and waits for scripts, so the absence
	 * checks run on the full module list rather than only the first part shown.
	 */
	private void assertNoJoinOrganizationAndEmailSubscriptionAndIndexModulesInMenu() throws Exception {
		// Cargamos todos los módulos
		HtmlAnchor loadMoreModules = (HtmlAnchor) getHtmlPage().getHtmlElementById("more_modules").getParentNode();
		loadMoreModules.click();
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
		String html = getHtml(); 
		assertFalse(html.contains("/m/UserJoin"));
		assertFalse(html.contains("/m/EmailSubscription"));
		assertFalse(html.contains("/m/Index"));
	}
	
	private void addNonexistentMembersModuleRights() {
		// Appends nonexistent members to the excluded and read-only members of the "user" role
		updateModuleRights(new Object[] {
				getSelectedColumns()[0] + ",nonexistent,nonexistent", getSelectedColumns()[1] + ",nonexistent"});
	}

	private void restoreModuleRights() {
		updateModuleRights(getSelectedColumns());		
	}
	
	/**
	 * Runs the query only on the first call. getSingleResult needs exactly one matching row, and
	 * selecting two columns yields the Object array the cast expects.
	 */
	private Object[] getSelectedColumns() {
		if (selectedColumns == null) {
			Query query = XPersistence.getManager().createNativeQuery("SELECT excludedmembers, readonlymembers FROM oxroles_oxmodules WHERE roles_name='user' and modules_name='InvoiceNoSections' and modules_application='XavaPro'");
			selectedColumns = (Object[]) query.getSingleResult();
		}
		return selectedColumns;
	}
	
	/**
	 * Parameters 1 and 2 set excludedmembers and readonlymembers from params[0] and params[1].
	 */
	private void updateModuleRights(Object[] params) {
		Query query = XPersistence.getManager().createNativeQuery("UPDATE oxroles_oxmodules SET excludedmembers = ?, readonlymembers = ? WHERE roles_name='user' and modules_name='InvoiceNoSections' and modules_application='XavaPro'");
		query.setParameter(1, params[0]);
		query.setParameter(2, params[1]);
		query.executeUpdate();
		XPersistence.commit();		
	}	

}
