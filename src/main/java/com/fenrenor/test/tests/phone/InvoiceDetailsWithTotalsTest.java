/*
 * Signs in to the invoice-with-totals module through the phone test base, opens the first invoice,
 * and checks that the totals recompute when the VAT percentage changes and that a reference action
 * and a property action work.
 */
package com.fenrenor.test.tests.phone;

import com.fenrenor.phone.tests.PhoneTestBase;

public class InvoiceDetailsWithTotalsTest extends PhoneTestBase {

	public InvoiceDetailsWithTotalsTest(String testName) {
		super(testName, "InvoiceDetailsWithTotals");
	}
	
	public void testCollectionTotals_referenceActions_propertyActions() throws Exception {
		login("admin", "admin");
		execute("List.viewDetail", "row=0");
		assertCollectionRowCount("details", 3);
		assertValue("details.amount_SUM_", "190.00");
		assertValue("vatPercentage", "18.0");
		assertValue("vat", "34.20");		
		assertValue("totalAmount", "224.20");
		// With a detail sum of 190.00, 18% gives 34.20 and 224.20, while 20% gives 38.00 and
		// 228.00.
		setValue("vatPercentage", "20");
		assertValue("vat", "38.00");
		assertValue("totalAmount", "228.00");		
		assertValue("customer.name", "MARIO SALDANA FUERTES");
		execute("CommercialDocument.clearCustomer");
		assertNoErrors();
		assertValue("customer.name", "");
		assertValue("date", "1/6/2016");
		execute("CommercialDocument.addMonth", "xava.keyProperty=date");
		assertNoErrors();		
		assertValue("date", "2/6/2016");		
	}
	
}
