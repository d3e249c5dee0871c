/*
 * Creates the country US with two rows in its languages collection and saves it. It then opens it
 * from the list and checks that each code, name and speaker count came back in the same row order.
 * Finally it deletes the record.
 */
package com.fenrenor.test.tests.phone;

import com.fenrenor.phone.tests.PhoneTestBase;

public class CountryTest extends PhoneTestBase { 
	
	public CountryTest(String testName) {
		super(testName, "Country");		
	}
	
	public void testElementCollection() throws Exception {
		login("admin", "admin"); 
	
		execute("CRUD.new");
		setValue("code", "US");
		setValue("name", "United States");
		
		setValueInCollection("languages", 0, "code", "EN");
		setValueInCollection("languages", 0, "name", "English");
		setValueInCollection("languages", 0, "speakers", "231000000");
		
		setValueInCollection("languages", 1, "code", "ES");
		setValueInCollection("languages", 1, "name", "Spanish");
		setValueInCollection("languages", 1, "speakers", "37000000");
		
		execute("CRUD.save");
		execute("Mode.list");
		// Row 1 is where the new US record is expected to appear in the list.
		execute("List.viewDetail", "row=1");
	
		assertValue("code", "US");
		assertValue("name", "United States");
	
		assertValueInCollection("languages", 0, "code", "EN");
		assertValueInCollection("languages", 0, "name", "English");
		assertValueInCollection("languages", 0, "speakers", "231000000");
		
		assertValueInCollection("languages", 1, "code", "ES");	
		assertValueInCollection("languages", 1, "name", "Spanish");
		assertValueInCollection("languages", 1, "speakers", "37000000");	
		
		// The created country is deleted, so the code US is free the next time the test runs.
		execute("Invoicing.delete");
		assertNoErrors();
	}
		
	
}
