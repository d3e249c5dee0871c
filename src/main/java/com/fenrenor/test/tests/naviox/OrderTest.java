/*
 * Checks that an invoice can be created from a selected order and that the page then moves into
 * another module without errors.
 */
package com.fenrenor.test.tests.naviox;

import com.fenrenor.naviox.tests.NaviOXTestBase;
import com.fenrenor.test.model.Order;

import org.fenrenor.jpa.XPersistence;

public class OrderTest extends NaviOXTestBase {

	public OrderTest(String testName) {
		super(testName, "Order");
	}
	
	public void testChangingModule() throws Exception { 
		// Order 2017/1 has its invoice cleared and the change committed before login, so the list
		// shows it first without an invoice.
		Order order = Order.findByYearNumber(2017, 1);
		order.setInvoice(null);
		XPersistence.commit();
		
		login("admin", "admin"); 
		assertValueInList(0, 0, "2017");
		assertValueInList(0, 1, "1");
		checkRow(0);
		execute("Order.createInvoiceFromSelectedOrders");		
		assertNoErrors(); 
		selectModuleInPage("CurrentInvoiceEdition");
		assertNoErrors(); 
		assertExists("year");
	}

}
