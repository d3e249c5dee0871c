/*
 * Checks that permalink parameters in the module URL survive the sign-in step: a detail link opens
 * the requested record, and an action link runs that action once the user has logged in.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.tests.NaviOXTestBase;

public class CustomerTest extends NaviOXTestBase {

	public CustomerTest(String nameTest) {
		super(nameTest, "Customer");
	}

	
	public void testPermanlinkThrowLogin() throws Exception {
		setModuleURL("m/Customer?detail=6");  
		resetModule();
		login("admin", "admin");
		assertNoErrors();
		assertValue("number", "6");
		assertValue("name", "WIM MERTENS");
		assertExists("address.street");
		assertEditable("address.city");
		logout();
		
		setModuleURL("m/Customer?action=CRUD.new");  
		resetModule();
		selectModuleInPage("SignIn");
		assertNoErrors();
		selectModuleInPage("Customer");
		login("admin", "admin");
		assertNoErrors();
		assertValue("number", "");
		assertValue("name", "");		
		
		// The list view must show exactly these three columns, in this order.
		execute("Mode.list");
		assertListColumnCount(3);
		assertLabelInList(0, "Number");
		assertLabelInList(1, "Name");
		assertLabelInList(2, "Street of address");
	}

}
