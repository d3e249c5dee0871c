package com.fenrenor.test.tests.phone;

import com.fenrenor.phone.tests.PhoneTestBase;

public class CategoryTest extends PhoneTestBase { 
	
	public CategoryTest(String testName) {
		super(testName, "Category");		
	}
	
	public void testLoadMoreElementsInList() throws Exception { // Category has 66 rows. One page has 50
		login("admin", "admin");
		assertListRowCount(50);
			
		assertAction("List.setPageRowCount");
		// 100 is more than the 66 rows, so every row loads and the action is no longer offered.
		execute("List.setPageRowCount", "rowCount=100");
		assertListRowCount(66);
		assertNoAction("List.setPageRowCount"); // It shows all element
		// A reload goes back to the 50-row page.
		reload(); // It should reset show all elements if reload the view
		assertListRowCount(50);
		assertAction("List.setPageRowCount");
	}
		
}
