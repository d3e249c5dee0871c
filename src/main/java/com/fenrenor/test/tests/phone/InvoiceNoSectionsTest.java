/*
 * Phone-UI tests for the InvoiceNoSections module, run against sample data through the base
 * class's login, execute and assertion helpers. One test adds, edits and removes invoice details
 * and checks the computed amounts. Another switches the customer reference through search,
 * creation and modification, then restores it. The last two inspect the HTML of the export
 * submenu, the action dropdown and the bottom button bar. Tests that write data put it back before
 * they end: the detail count returns to 3, the original customer is reselected and the created
 * customer is deleted, so each run starts from the same state.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.phone.tests.PhoneTestBase;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Strings;

public class InvoiceNoSectionsTest extends PhoneTestBase {
	
	public InvoiceNoSectionsTest(String testName) {
		// The second argument is the module name, the same one that appears in the element ids
		// looked up below.
		super(testName, "InvoiceNoSections");
	}
	
	public void testCollection_dialogWithNoDefaultAction() throws Exception { 
		login("admin", "admin");
		
		execute("List.viewDetail", "row=0");
		// The first invoice starts with 3 details; the test adds two and removes two, so it ends
		// at 3 again.
		assertCollectionRowCount("details", 3);
		execute("Collection.new", "viewObject=xava_view_details");
		execute("Reference.search", "keyProperty=product.");
		execute("ReferenceSearch.choose", "row=0");
		assertValue("product.number", "1");
		assertValue("product.description", "Peopleware: Productive Projects and Teams");
		// Choosing product 1 fills its price, and the amount is derived from the quantity: 17 ×
		// 31.00 = 527.00.
		assertValue("pricePerUnit", "31.00");		
		setValue("quantity", "17"); 
		assertValue("amount", "527.00");		
		// saveAndStay leaves the detail form open, so the next product search runs without another
		// Collection.new.
		execute("Collection.saveAndStay");
		assertMessage("Detail created successfully");
		execute("Reference.search", "keyProperty=product.");
		execute("ReferenceSearch.choose", "row=1");
		assertValue("product.number", "2");
		assertValue("product.description", "Arco iris de lágrimas");
		assertValue("pricePerUnit", "20.00");		
		setValue("quantity", "18");
		// Second detail: 18 × 20.00 = 360.00.
		assertValue("amount", "360.00");
		execute("Collection.save");
		assertMessage("Detail created successfully");
		// The 3 original details plus the two just saved give 5.
		assertCollectionRowCount("details", 5);
		// Row 3 (zero-based) is the first added detail, so its text starts with product number 1
		// and then the description on the next line.
		assertTrue(getValueInCollection("details", 3).startsWith(Strings.multiline(new String[] {
				"1",
				"Peopleware"
		})));
		// Editing row 3 must show the values saved above, unchanged.
		execute("Collection.edit", "row=3,viewObject=xava_view_details");  
		assertValue("product.number", "1");
		assertValue("product.description", "Peopleware: Productive Projects and Teams");			
		assertValue("pricePerUnit", "31.00");		
		assertValue("quantity", "17");
		assertValue("amount", "527.00");
		
		// Removing from the open form deletes that detail, so the count drops to 4 and product 2's
		// detail moves up to row 3.
		execute("Collection.remove");
		assertCollectionRowCount("details", 4);
		assertTrue(getValueInCollection("details", 3).startsWith(Strings.multiline(new String[] {
				"2",
				"Arco iris"
		})));
		// Checking row 3 and removing the selected rows deletes the second added detail, which
		// brings the count back to 3.
		checkRowCollection("details", 3);		
		execute("Collection.removeSelected", "viewObject=xava_view_details");
		assertCollectionRowCount("details", 3);
		
		// Open NewInvoiceDetail and verify that the reference is available
		execute("InvoiceNoSections.newDetail");
		// The module's own newDetail action must open a form with the product reference and its
		// own save action.
		assertExists("product.number");
		assertAction("NewInvoiceDetail.save");	
	}

	public void testReference_emptyNewActionInCollection() throws Exception { 	
		login("admin", "admin");
			
		execute("List.viewDetail", "row=0");
		// The orders collection is empty and its add actions are hidden, while the customer
		// reference keeps its create and modify actions.
		assertCollectionRowCount("orders", 0);
		// Collection actions
		assertNoAction("Invoice.addOrders");
		assertNoAction("Collection.add");
		// Reference actions
		assertAction("Reference.createNew");
		assertAction("Reference.modify");
		// Reference data
		assertNoEditable("customer.number");					
		assertNoEditable("customer.name");						
		assertValue("customer.number", "1");					
		assertValue("customer.name", "MARIO SALDANA FUERTES");		
		assertValue("customer.address.street", "ALMUDAINA");		
		assertValue("customer.address.state", "ESPAÑA");				
		
		// search...
		execute("Reference.search", "keyProperty=customer.");
		String [] searchActions = {
			"ReferenceSearch.choose", "ReferenceSearch.cancel"
		};
		// The search list offers only choose and cancel, and in this module it opens without a
		// dialog.
		assertActions(searchActions);
		
		// no dialog is shown here
		assertNoDialog();
		// Row 3 of the search list is customer 4.
		execute("ReferenceSearch.choose", "row=3");
		assertValue("customer.number", "4");
		assertValue("customer.name", "LUIS NAVARRO PRIETO");
		assertValue("customer.address.street", "Calle 13");
		assertValue("customer.address.state", "Puerto Rico");

		execute("CRUD.save");
		execute("Mode.list");
		
		// Reopening the first invoice from the list proves that the new customer reference was
		// stored by CRUD.save.
		execute("List.viewDetail", "row=0");
		assertValue("customer.number", "4");
		assertValue("customer.name", "LUIS NAVARRO PRIETO");
		assertValue("customer.address.street", "Calle 13");
		assertValue("customer.address.state", "Puerto Rico");

		// jump to new action and create a new customer
		execute("Reference.createNew", "model=Customer,keyProperty=customer.");				
		// Creating a customer from the reference shows a form that offers only save and cancel.
		String [] createNewActions = {
			"NewCreation.saveNew", "NewCreation.cancel"
		};
		assertActions(createNewActions);
		// no dialog is shown here
		assertNoDialog();	
		setValue("number", "66");		
		setValue("name", "PROVA JUNIT");		
		setValue("address.street", "JUNIT STREET");		
		setValue("address.state", "JUNITLANDIA");		
		execute("NewCreation.saveNew");
		// now we have a customer
		assertValue("customer.number", "66");			
		assertValue("customer.name", "PROVA JUNIT");
		assertValue("customer.address.street", "JUNIT STREET");		
		assertValue("customer.address.state", "JUNITLANDIA");
		
		// jump to modification action
		execute("Reference.modify", "model=Customer,keyProperty=customer.");	
		// Modify shows the referenced customer's own fields, without the customer. prefix, filled
		// with its current data.
		String [] modifyActions = {
			"Modification.update", "Modification.cancel"
		};
		assertActions(modifyActions);
		assertNoDialog();
		assertValue("number", "66");		
		assertValue("name", "PROVA JUNIT");		
		assertValue("address.street", "JUNIT STREET");		
		assertValue("address.state", "JUNITLANDIA");	
		setValue("name", "PROVA MODIFIED JUNIT");
		execute("Modification.update");
		assertValue("customer.number", "66");
		assertValue("customer.name", "PROVA MODIFIED JUNIT");
		assertValue("customer.address.street", "JUNIT STREET");		
		assertValue("customer.address.state", "JUNITLANDIA");
		
		// Checking a row and then cancelling must leave the reference as it was, on customer 66.
		execute("Reference.search", "keyProperty=customer.");				
		checkRow(0); 
		execute("ReferenceSearch.cancel");
		assertValue("customer.number", "66");
		assertValue("customer.name", "PROVA MODIFIED JUNIT");
		assertValue("customer.address.street", "JUNIT STREET");		
		assertValue("customer.address.state", "JUNITLANDIA");
		execute("Reference.search", "keyProperty=customer.");				
		checkRow(0);
		// Choose without a row argument takes the checked row 0, which the following asserts show
		// is customer 1.
		execute("ReferenceSearch.choose");
		assertValue("customer.number", "1");
		assertValue("customer.name", "MARIO SALDANA FUERTES");
		assertValue("customer.address.street", "ALMUDAINA");		
		assertValue("customer.address.state", "ESPAÑA");
		
		// The invoice is saved back with customer 1 before customer 66 is deleted, so the invoice
		// no longer refers to the row being removed.
		execute("CRUD.save");
		assertNoErrors();
		
		deleteCustomer(66);
	}
	
	public void testSubcontrollerInList() throws Exception { 
		login("admin", "admin");
		assertAction("Export.toExcel");
		assertAction("Export.toOpenOffice");
		assertAction("Export.toPDF");
		
		// The container and the submenu ids combine the module name with the Export_list
		// subcontroller.
		HtmlElement container = getHtmlPage().getHtmlElementById("ox_XavaPro_InvoiceNoSections__sc-container-Export_list");
		HtmlElement menu = getHtmlPage().getHtmlElementById("ox_XavaPro_InvoiceNoSections__sc-Export_list");
		// The submenu starts hidden by its inline style, yet the container text already holds all
		// three export labels.
		assertTrue("display:none;".equals(menu.getAttribute("style")));
		
		assertTrue(container.asText().contains("to Excel"));
		assertTrue(container.asText().contains("to OpenOffice"));
		assertTrue(container.asText().contains("to PDF"));
		
		// Running a subcontroller action directly must still succeed.
		execute("Export.toExcel");
		assertMessage("Export successfully");		
	}
	
	public void testActionDropDownMenu() throws Exception {
		// CSS is enabled so that isDisplayed reflects the dropdown's style, which every show and
		// hide check below relies on.
		getWebClient().getOptions().setCssEnabled(true);
		
		assertTrue(
			getHtmlPage().getBody().getElementsByAttribute("div", "class", "phone-dropdown ox-button-bar").isEmpty()); // No dropdown before login
		// Before login, the SignIn module's bottom bar holds only its two buttons.
		HtmlElement bottomButtons = getHtmlPage().getHtmlElementById("ox_XavaPro_SignIn__bottom_buttons");
		assertEquals("Sign in Sign up", bottomButtons.asText().trim());
		
		login("admin", "admin");
		HtmlElement dropdown = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "class", "phone-dropdown ox-button-bar");
		// After login the dropdown exists but stays hidden until its button is clicked.
		assertFalse(dropdown.isDisplayed());
		HtmlElement dropdownButton = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "onclick", "phone.showDropdown('actions')");
				
		dropdownButton.click();
		assertTrue(dropdown.isDisplayed());
		String actions = "New Delete"
				+ " Generate PDF"
				+ " Display user data"
				+ " Create default organization Delete default organization"
				+ " Go custom view"				
				;
		assertEquals(actions, dropdown.asText()); // Only actions, not menu
		assertBottomActions("New Delete Export");
		
		// A second click closes it; waiting up to 10000 ms lets scripts started by the click
		// finish before visibility is checked.
		dropdownButton.click();
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
		assertFalse(dropdown.isDisplayed());
		
		dropdownButton.click();
		assertTrue(dropdown.isDisplayed());
		// Clicking elsewhere on the page, here the list filter, must also close the dropdown.
		HtmlElement somePlaceOutside = getHtmlPage().getHtmlElementById("filter_list");
		somePlaceOutside.click();
		assertFalse(dropdown.isDisplayed());
								
		execute("List.viewDetail", "row=0");
		
		// The lookups are repeated after each execute, so the assertions use the elements of the
		// page as rendered after that action.
		dropdown = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "class", "phone-dropdown ox-button-bar");		
		dropdownButton = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "onclick", "phone.showDropdown('actions')");
		
		dropdownButton.click();
		String actionsEdit = "New Save Refresh Delete"
				+ " Display user data"
				+ " Create default organization Delete default organization"
				+ " Go custom view"				
				+ " New detail Show in sections"
				;
		// In detail mode Generate PDF is gone, and Save, Refresh and the module's detail actions
		// are added.
		assertEquals(actionsEdit, dropdown.asText()); // Only actions, not menu
		
		execute("CRUD.new");
		dropdown = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "class", "phone-dropdown ox-button-bar");
		dropdownButton = getHtmlPage().getBody().getOneHtmlElementByAttribute("div", "onclick", "phone.showDropdown('actions')");
				
		dropdownButton.click();
		// New mode lists the same actions as detail mode, except Delete.
		String actionsNew = "New Save Refresh"
				+ " Display user data"
				+ " Create default organization Delete default organization"
				+ " Go custom view"				
				+ " New detail Show in sections"
				;
		assertEquals(actionsNew, dropdown.asText()); // Only actions, not menu
		// The bottom bar also changes with the mode: in list mode it shows New, Delete and Export.
		assertBottomActions("Save Display user data Export");
	}
	
	private void assertBottomActions(String expectedActions) {
		HtmlElement bottomButtons = getHtmlPage().getHtmlElementById("ox_XavaPro_InvoiceNoSections__bottom_buttons");		
		// The bar's text can span several lines; only the first line, trimmed, holds the action
		// buttons, so only that line is compared.
		String bottomActions = bottomButtons.asText().split("\n")[0].trim();
		assertEquals(expectedActions, bottomActions); // Only actions
	}	
	
	private void deleteCustomer(int customerNumber) {
		// Deletes with a bulk JPQL update, outside the UI, and is used to drop the customer
		// created during the test.
		XPersistence.getManager().createQuery(
				"delete from Customer c where c.number = " + customerNumber).executeUpdate();
	}
	
}
