/*
 * Phone-UI tests for the Invoice module: creating a new record twice in a row, switching detail
 * sections, and reordering the list through the order dropdown. Each test logs in first and then
 * drives the module through named actions. For ordering, it runs a link's script on the page and
 * waits for the AJAX refresh instead. The list checks compare whole row texts at rows 0, 1 and 49:
 * a header line of number and year, then a line of labelled values.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.phone.tests.PhoneTestBase;

import java.util.List;

import org.fenrenor.util.Strings;

public class InvoiceTest extends PhoneTestBase {
	
	public InvoiceTest(String testName) {
		super(testName, "Invoice");
	}
	
	public void testNewFromDetailNotFail() throws Exception { 
		login("admin", "admin");
		execute("CRUD.new");
		// The second CRUD.new runs from the detail mode reached by the first, and the form must
		// still show the year field afterwards.
		execute("CRUD.new");  
		
		assertExists("year");
	}
	
	
	public void testSections() throws Exception { 
		login("admin", "admin");

		execute("List.viewDetail", "row=0");
		        
		// Section 0 holds the customer reference but not the base amount, and section 1 the
		// reverse, so changing section swaps which fields exist.
		assertExists("customer.number");
		assertNotExists("baseAmount");

		execute("Sections.change", "activeSection=1");	
			         
		assertNotExists("customer.number");
		assertExists("baseAmount");
	}
	
	
	// Tests ordering the list using the order dropdown
	public void testListOrdering() throws Exception { 
		
		// CSS is needed so that isDisplayed reports the dropdown as hidden before its button is
		// clicked.
		getWebClient().getOptions().setCssEnabled(true);
		
		login("admin", "admin");
		// Default order: both records numbered 1 (years 2016 and 2017) come first, and row 49 is
		// number 49 of 2017.
		assertValueInList(0, Strings.multiline(new String[] {
				"1 2016",
				"Date: 1/6/2016, Customer: 1, MARIO SALDANA FUERTES, VAT %: 18.0, Estimated profit: 22.42, Base amount: 190.00, V.A.T.: 34.20, Total amount: 224.20, Amount: 224.20"}));
		assertValueInList(1, Strings.multiline(new String[] {
				"1 2017",
				"Date: 2/7/2017, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
		
		assertValueInList(49, Strings.multiline(new String[] {
				"49 2017",
				"Date: 11/23/2018, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
	
		HtmlElement dropdown = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "class", "phone-dropdown phone-list-order ox-button-bar");
		assertFalse(dropdown.isDisplayed());
		HtmlElement dropdownButton = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "onclick", "phone.showDropdown('order')");
		
		dropdownButton.click();
		assertTrue(dropdown.isDisplayed());
		// Each listed property has an ascending and then a descending option, in this order.
		String orderingOptions = "Year ascending Year descending"
				+ " Number ascending Number descending"
				+ " Date ascending Date descending"
				+ " Customer ascending Customer descending"
				+ " Name of customer ascending Name of customer descending"
				+ " VAT % ascending VAT % descending"
				+ " Estimated profit ascending Estimated profit descending"
				+ " Amount ascending Amount descending"
				+ " Remarks ascending Remarks descending"
				;
		assertEquals(orderingOptions, dropdown.asText());
		
		List<HtmlElement> orderingLinks = dropdown.getElementsByTagName("a");
		
		// The links follow the option order, two per property, so index 3 is Number descending and
		// index 2 is Number ascending.
		HtmlAnchor numberDescending = (HtmlAnchor) orderingLinks.get(3); // Getting link Number descending (4th option)
		assertEquals("Number descending", numberDescending.asText());
		HtmlAnchor numberAscending = (HtmlAnchor) orderingLinks.get(2); // Getting link Number ascending (3rd option)
		assertEquals("Number ascending", numberAscending.asText());
		
		// Simulate click in "Number descending" 
		getHtmlPage().executeJavaScript(numberDescending.getHrefAttribute());
		// The href holds JavaScript, so running it does what a click would; waitAJAX lets the list
		// refresh before any rows are read.
		waitAJAX();
		
		// In descending order, rows 0, 1 and 49 carry numbers 57, 56 and 8.
		assertValueInList(0, Strings.multiline(new String[] {
				"57 2017",
				"Date: 2/18/2019, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"})); 
		
		assertValueInList(1, Strings.multiline(new String[] {
				"56 2017",
				"Date: 1/23/2019, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"})); 
		
		assertValueInList(49, Strings.multiline(new String[] {
				"8 2017",
				"Date: 6/9/2017, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"})); 
		
		// Simulate click in "Number ascending"
		getHtmlPage().executeJavaScript(numberAscending.getHrefAttribute());
		waitAJAX();
		
		// Ascending order brings back the default order checked at the start.
		assertValueInList(0, Strings.multiline(new String[] {
				"1 2016",
				"Date: 1/6/2016, Customer: 1, MARIO SALDANA FUERTES, VAT %: 18.0, Estimated profit: 22.42, Base amount: 190.00, V.A.T.: 34.20, Total amount: 224.20, Amount: 224.20"}));
		assertValueInList(1, Strings.multiline(new String[] {
				"1 2017",
				"Date: 2/7/2017, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
		
		assertValueInList(49, Strings.multiline(new String[] {
				"49 2017",
				"Date: 11/23/2018, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
		
		// Go back to descending order
		getHtmlPage().executeJavaScript(numberDescending.getHrefAttribute());
		waitAJAX();
		
		// Reapplying descending after ascending must give the same rows as the first time.
		assertValueInList(0, Strings.multiline(new String[] {
				"57 2017",
				"Date: 2/18/2019, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
		
		assertValueInList(1, Strings.multiline(new String[] {
				"56 2017",
				"Date: 1/23/2019, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));
		
		assertValueInList(49, Strings.multiline(new String[] {
				"8 2017",
				"Date: 6/9/2017, Customer: 6, WIM MERTENS, VAT %: 18.0, Estimated profit: 3.66, Base amount: 31.00, V.A.T.: 5.58, Total amount: 36.58, Amount: 36.58"}));		
	}
	
}
