/*
 * Checks that signing in fails with a wrong password, then succeeds and removes the sign-in
 * fields. It then checks the action sets of the list and detail views. Customer 66 is created,
 * found in the last list row and deleted, and CRUD.refresh is shown to load an existing key but
 * not create a missing one. A second test adds customers 66 and 67 and deletes them through
 * checked rows.
 */
package com.fenrenor.test.tests.phone;

import com.fenrenor.phone.tests.PhoneTestBase;

import org.fenrenor.util.Strings;

public class CustomerTest extends PhoneTestBase { 
	
	public CustomerTest(String testName) {
		super(testName, "Customer");		
	}	
	
	public void testLogin_CRUD() throws Exception {		
		selectModuleInPage("SignIn");
		String [] signInActions = { "SignIn.signIn", "GoSignUp.signUp" };		
		assertActions(signInActions);
		
		setValue("user", "admin");
		setValue("password", "laclave");		
		execute("SignIn.signIn");		
		// After a failed sign-in the same sign-in actions are still offered.
		assertError("Unauthorized user");		
		assertActions(signInActions);
		
		setValue("user", "admin");
		setValue("password", "admin");
		execute("SignIn.signIn");
		assertNoErrors(); 
		
		assertNotExists("user");
		assertNotExists("password");		
		
		selectModuleInPage("Customer");
		String [] listActions = { "CRUD.new", "Invoicing.deleteSelected", "List.viewDetail", "PhoneList.orderByAscending", "PhoneList.orderByDescending", "Print.generatePdf" };
		assertActions(listActions);
		
		execute("CRUD.new");
		String [] detailActions = { "Mode.list", "CRUD.save", "CRUD.new", "CRUD.refresh" };
		assertActions(detailActions);
		setValue("number", "66");
		setValue("name", "jUnit Customer");
		setValue("address.street", "jUnit Street");
		setValue("address.zipCode", "66006");
		setValue("address.city", "Ciudad Capital");
		setValue("address.state", "America");
		execute("CRUD.save");
		assertMessage("Customer created successfully");
		// After a successful save every field is empty, ready for a new entry.
		assertValue("number", "");
		assertValue("name", "");
		assertValue("address.street", "");
		assertValue("address.zipCode", "");
		assertValue("address.city", "");
		assertValue("address.state", "");
		
		// To test the created customer, it have to look at last row 
		execute("Mode.list");
		// The new customer is expected in the last row; with 10 rows, last is 9.
		int last = getListRowCount() - 1;
		assertValueInList(last, Strings.multiline(new String [] { "jUnit Customer", "66", "Street: jUnit Street" })); 
		
		execute("List.viewDetail", "row=" + last);
		
		assertValue("number", "66");
		assertValue("name", "jUnit Customer");
		assertValue("address.street", "jUnit Street");
		assertValue("address.zipCode", "66006");
		assertValue("address.city", "Ciudad Capital");
		assertValue("address.state", "America");
		
		// Deleting customer 66 here means key 66 is missing for the refresh check at the end.
		execute("Invoicing.delete");
		assertNoErrors();		
		
		setValue("number", "1");
        execute("CRUD.refresh");
		assertValue("number", "1");
		assertValue("name", "MARIO SALDANA FUERTES");
		
		execute("CRUD.new");
		assertValue("number", "");
		assertValue("name", "");
		
		setValue("number", "1");
		execute("CRUD.refresh");
		assertValue("number", "1");
		assertValue("name", "MARIO SALDANA FUERTES");
		
		execute("CRUD.new");
		assertValue("number", "");
		assertValue("name", "");
		
		// CRUD.refresh not create
		setValue("number", "66");
		execute("CRUD.refresh");
		// Refreshing a key that does not exist shows an error and leaves the form empty instead of
		// creating the customer.
		assertError("Object of type Customer does not exists with key Number:66");
		assertValue("number", "");
		assertValue("name", "");
	}		
	
	public void testDeleteSelected() throws Exception {
		login("admin", "admin");				
		int initRowCount = getListRowCount();
		// The old last row is kept to prove that adding and deleting leave existing rows
		// unchanged.
		String lastCustomer = getValueInList(initRowCount - 1);
		
		execute("CRUD.new");
		setValue("number", "66");
		setValue("name", "jUnit Customer 66");
		execute("CRUD.save");
		
		setValue("number", "67");
		setValue("name", "jUnit Customer 67");
		execute("CRUD.save");
		
		execute("Mode.list");		
		// The new rows are added after the old ones; with initRowCount 5 they are rows 5 and 6,
		// and the old last row stays at 4.
		assertListRowCount(initRowCount + 2);
		assertValueInList(initRowCount - 1, lastCustomer);
		assertValueInList(initRowCount, Strings.multiline(new String [] { "jUnit Customer 66", "66" }));
		assertValueInList(initRowCount + 1, Strings.multiline(new String [] { "jUnit Customer 67", "67" }));
		
		checkRow(initRowCount); 
		checkRow(initRowCount + 1);
		execute("Invoicing.deleteSelected");
		
		assertListRowCount(initRowCount); 
		assertValueInList(initRowCount - 1, lastCustomer);
	}		
	
}
