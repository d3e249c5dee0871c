/*
 * Checks that the excluded actions and members in a role's module rights change what the Invoice
 * module offers. Logged in as admin, the test edits the modulesRights collection of the role named
 * "user" in the Role module, switches to Invoice and asserts which fields and reference actions
 * appear there. It then undoes each change, so the rights end as they began: Customer with no
 * excluded actions and Invoice with no excluded members. Row positions in modulesRights depend on
 * the module.name ordering applied first.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.tests.NaviOXTestBase;

public class InvoiceTest extends NaviOXTestBase {

	public InvoiceTest(String testName) {
		super(testName, "Invoice"); 
	}
	
	public void testExcludedActionsAffectReferences() throws Exception {
		login("admin", "admin");
		
		// Before any rights change, the customer reference offers both create and modify, and the
		// VAT field in section 1 is present and editable.
		execute("Mode.detailAndFirst");
		assertExists("customer.number");
		assertAction("Reference.createNew"); 
		assertAction("Reference.modify"); 
		
		execute("Sections.change", "activeSection=1");
		assertExists("baseAmount");
		assertExists("vatPercentage"); 
		assertEditable("vatPercentage"); 
		
		changeModule("Role");
		// Row 2 of the Role list is expected to be the role named "user", and the name assertion
		// guards that.
		execute("List.viewDetail", "row=2");
		assertValue("name", "user");
		
		// Ordering by module name puts Customer at row 6 and Invoice at row 8; the later steps
		// rely on these positions.
		execute("List.orderBy", "property=module.name,collection=modulesRights");
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");
		assertValueInCollection("modulesRights", 6, "excludedActions", ""); 
		execute("Collection.edit", "row=6,viewObject=xava_view_modulesRights");
		String[] newAction = {"CRUD.new"};
		// Excluding CRUD.new on Customer is shown in the collection by its label, "New", as the
		// later assertion expects.
		setValues("excludedActions", newAction);
		execute("Collection.save"); 
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");
		assertValueInCollection("modulesRights", 6, "excludedActions", "New");
		
		assertValueInCollection("modulesRights", 8, "module.name", "Invoice");
		assertValueInCollection("modulesRights", 8, "excludedMembers", "");		
		execute("Collection.edit", "row=8,viewObject=xava_view_modulesRights");
		String[] vatPercentageMember = {"Invoice", "vatPercentage"};
		// The array holds the module and the member, and the collection then shows the member's
		// label, "VAT %".
		setValues("excludedMembers", vatPercentageMember);
		execute("Collection.save");	
		assertValueInCollection("modulesRights", 8, "module.name", "Invoice");
		assertValueInCollection("modulesRights", 8, "excludedMembers", "VAT %"); // The label and not the property qualified name
		
		changeModule("Invoice");
		// Invoice is checked again only after a fresh login as admin.
		logout();
		login("admin", "admin");
		
		execute("Mode.detailAndFirst");
		execute("Sections.change", "activeSection=1");
		assertExists("baseAmount");
		// With vatPercentage excluded, section 1 still shows baseAmount but not the VAT field.
		assertNotExists("vatPercentage");
		execute("Sections.change", "activeSection=0");		
		assertExists("customer.number");
		// Excluding CRUD.new on Customer removes only Reference.createNew from the customer
		// reference, and modify stays.
		assertNoAction("Reference.createNew");
		assertAction("Reference.modify");
			
		changeModule("Role");
		execute("List.viewDetail", "row=2");
		assertValue("name", "user");
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");
		assertValueInCollection("modulesRights", 6, "excludedActions", "New");
		execute("Collection.edit", "row=6,viewObject=xava_view_modulesRights");
		String[] modifyAction = {"CRUD.save"};
		// Setting the list to just CRUD.save replaces New, so the reference actions flip:
		// createNew comes back and modify goes.
		setValues("excludedActions", modifyAction);
		execute("Collection.save");
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");
		assertValueInCollection("modulesRights", 6, "excludedActions", "Save");

		changeModule("Invoice");
		assertAction("Reference.createNew");
		assertNoAction("Reference.modify");
		changeModule("Role");		
		assertValue("name", "user");		
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");
		// Removing the Customer rights row undoes the excluded-action change.
		execute("Collection.removeSelected", "row=6,viewObject=xava_view_modulesRights"); // To restore
		// Removing the Customer row moves Detail up into row 6.
		assertValueInCollection("modulesRights", 6, "module.name", "Detail"); // Restored
		
		changeModule("Invoice");
		
		assertExists("customer.number");
		// With no Customer row, both reference actions are gone, yet the fields stay editable and
		// the details collection still offers edit, remove and new, but not view.
		assertNoAction("Reference.createNew");
		assertNoAction("Reference.modify");
		assertEditable("date");
		assertEditable("customer.number");
		assertEditable("year");		   
		execute("Sections.change", "activeSection=1");		
		assertNoAction("Collection.view", "row=0,viewObject=xava_view_section1_details");
		assertAction("Collection.edit", "row=0,viewObject=xava_view_section1_details");
		assertAction("Collection.removeSelected", "row=0,viewObject=xava_view_section1_details");
		assertAction("Collection.new", "viewObject=xava_view_section1_details");
		assertAction("Collection.removeSelected", "viewObject=xava_view_section1_details");
	
		changeModule("Role");
		assertValue("name", "user");
		// The Customer row is added back. Ordering the candidate list by name puts Customer at
		// list row 4, and once added it returns to collection row 6 with nothing excluded.
		execute("Role.addModulesRights", "viewObject=xava_view_modulesRights");
		execute("List.orderBy", "property=name"); 
		assertValueInList(4, 0, "Customer");         
		execute("AddToModulesRights.add", "row=4"); 				
		
		assertValueInCollection("modulesRights", 6, "module.name", "Customer");		
		assertValueInCollection("modulesRights", 6, "excludedActions", ""); 
		assertValueInCollection("modulesRights", 8, "module.name", "Invoice");
		assertValueInCollection("modulesRights", 8, "excludedMembers", "VAT %"); // The label and not the property qualified name
		execute("Collection.edit", "row=8,viewObject=xava_view_modulesRights");
		String [] noMembers =  {"Invoice"};
		// Passing only the module clears the excluded members, leaving Invoice's column empty
		// again.
		setValues("excludedMembers", noMembers);		
		execute("Collection.save");	
		assertValueInCollection("modulesRights", 8, "module.name", "Invoice");
		assertValueInCollection("modulesRights", 8, "excludedMembers", "");
	}	
	
}
