/*
 * Browser-level tests of the Product module, driven through HtmlUnit against a server on
 * localhost:8080 and mixed with direct JPA access through XPersistence. Setup changes made through
 * JPA are committed before the UI steps so that the server sees them. One test reads a file
 * attached to a product inside an organization, one checks the audit rows that create, refresh,
 * modify and delete leave in the History module, and one uploads a large photo. getFileURL asks
 * the page's upload editor script for a file URL and adds the file id to it.
 */
package com.fenrenor.test.tests.naviox;

import com.gargoylesoftware.htmlunit.TextPage;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.fenrenor.naviox.tests.NaviOXTestBase;
import com.fenrenor.test.model.Product;

import java.util.Date;
import java.util.Locale;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.util.Dates;

public class ProductTest extends NaviOXTestBase {
	
	public ProductTest(String testName) {
		super(testName, "Product");
	}
	
	public void testFilesInsideOrganization() throws Exception {
		// The organization path in the URL scopes the module to CreateSpaces, whose admin logs in
		// with the password "create"; inside it only one product is listed.
		setModuleURL("o/CreateSpaces/m/Product"); 
		resetModule();
		login("admin", "create");
		
		assertListRowCount(1); 
		assertValueInList(0, 1, "Learn FenreNor by example");
		
		execute("List.viewDetail", "row=0");
		assertValue("description", "Learn FenreNor by example");
		
		// getPage returns a TextPage only for a plain text response, so the cast fails if the
		// server answers with HTML, such as an error page.
		TextPage file = getWebClient().getPage(getFileURL("files"));
		assertTrue(file.getContent().startsWith("The goal of this book is to teach"));
	}	
	
	private String getFileURL(String property) {
		// The script looks up the input by its decorated id and passes it to the page's
		// uploadEditor; the id is joined below with "&", so the returned URL must already carry a
		// query string.
		String fileURL = (String) getHtmlPage().executeJavaScript(
			"var input = document.getElementById('" + decorateId(property) + "');" + 
			"uploadEditor.getFileURL(input)"
		).getJavaScriptResult(); 
		
		// The file id is taken from the data-files attribute of the input
		HtmlElement input = getHtmlPage().getHtmlElementById(decorateId(property));
		String dataFiles = input.getAttribute("data-files"); 
		
		return "http://localhost:8080" + fileURL + "&fileId=" + dataFiles;
	}
	
	/**
	 * Each step below leaves a History row: create, refresh, modify, refresh and delete; the long
	 * remarks change fills three rows, which makes the eight rows counted later.
	 */
	public void testHistory() throws Exception {
		// Cleaning the history
		XPersistence.getManager().
			createQuery("delete from History").
			executeUpdate();
		// The commit makes the emptied table visible to the server before the actions run, so the
		// row count starts from zero.
		XPersistence.commit();
		
		login("admin", "admin");
		
		// Create
		execute("CRUD.new");		
		setValue("number", "66");
		setValue("description", "JUnit Product for testing history");
		setValue("price", "1200");
		setValue("remarks", "Lo que nunca me atreví a soñar y ahora me encuentro aquí, en un lugar tan lejano y tan inhóspito que no me imagino nada más lejos, ni más solitario. Y sin embargo, sin embargo, me quedarí aquí.");
		execute("CRUD.save");
		
		// Modify
		setValue("number", "66");  
		// Setting the key and refreshing reloads product 66 from the database, which is logged as
		// a Consulted row (row 6).
		execute("CRUD.refresh");
		setValue("description", "JUnit Product 66 for testiong history");
		setValue("price", "1240");
		setValue("remarks", "Lo que nunca me atreví a dudar y ahora me encuentro aquí, en un lugar tan lejano y tan inhóspito que no me imagino nada más lejos, ni más solitario. Y sin embargo, sin embargo, me quedarí aquí.");
		execute("CRUD.save");
				
		// View it again
		setValue("number", "66");  
		execute("CRUD.refresh");
		
		// Delete
		execute("Invoicing.delete");
		
		// See the history
		changeModule("History");
		// Rows are newest first: row 7 Created, row 6 Consulted, rows 5 to 3 Modified, row 2
		// Consulted, row 1 Removed and row 0 a Consulted row for number=1.
		assertListRowCount(8); 
		
		// Order is backwards, i.e: newest on top
		
		String dateTime = Dates.getDateTimeFormat(Locale.ENGLISH).format(new Date());
		assertValueInList(0, 0, dateTime);  
		assertValueInList(0, 1, "admin");
		assertValueInList(0, 2, "127.0.0.1");
		assertValueInList(0, 3, "Consulted");
		assertValueInList(0, 4, "Product");
		assertValueInList(0, 5, "number=1");
		
		assertValueInList(1, 0, dateTime);
		assertValueInList(1, 1, "admin");
		assertValueInList(1, 2, "127.0.0.1");
		assertValueInList(1, 3, "Removed");
		assertValueInList(1, 4, "Product");
		assertValueInList(1, 5, "number=66");
		
		assertValueInList(2, 0, dateTime);
		assertValueInList(2, 1, "admin");
		assertValueInList(2, 2, "127.0.0.1");
		assertValueInList(2, 3, "Consulted");
		assertValueInList(2, 4, "Product");
		assertValueInList(2, 5, "number=66");
		
		assertValueInList(3, 0, dateTime);
		assertValueInList(3, 1, "admin");
		assertValueInList(3, 2, "127.0.0.1");
		assertValueInList(3, 3, "Modified");
		assertValueInList(3, 4, "Product");
		assertValueInList(3, 5, "number=66");
		// The change text is cut with "..." and continues in rows 4 and 5, which hold the rest of
		// the remarks change.
		assertValueInList(3, 6, "Price: 1,200 --> 1,240, Description: JUnit Product for testing history --> JUnit Product 66 for testiong history, Remarks: Lo que nunca me atreví a soñar y ahora me encuentro aquí, en un lugar tan lejano y tan inhóspito que no me imagino nada más lejos...");

		assertValueInList(4, 0, dateTime);
		assertValueInList(4, 1, "admin");
		assertValueInList(4, 2, "127.0.0.1");
		assertValueInList(4, 3, "Modified");
		assertValueInList(4, 4, "Product");
		assertValueInList(4, 5, "number=66");
		assertValueInList(4, 6, "..., ni más solitario. Y sin embargo, sin embargo, me quedarí aquí. --> Lo que nunca me atreví a dudar y ahora me encuentro aquí, en un lugar tan lejano y tan inhóspito que no me imagino nada más lejos, ni más solitario. Y sin embargo, sin embargo, me ...");
		
		assertValueInList(5, 0, dateTime);
		assertValueInList(5, 1, "admin");
		assertValueInList(5, 2, "127.0.0.1");
		assertValueInList(5, 3, "Modified");
		assertValueInList(5, 4, "Product");
		assertValueInList(5, 5, "number=66");
		assertValueInList(5, 6, "...quedarí aquí.");
		
		assertValueInList(6, 0, dateTime);
		assertValueInList(6, 1, "admin");
		assertValueInList(6, 2, "127.0.0.1");
		assertValueInList(6, 3, "Consulted");
		assertValueInList(6, 4, "Product");
		assertValueInList(6, 5, "number=66");
		
		assertValueInList(7, 0, dateTime);
		assertValueInList(7, 1, "admin");
		assertValueInList(7, 2, "127.0.0.1");
		assertValueInList(7, 3, "Created");
		assertValueInList(7, 4, "Product");
		assertValueInList(7, 5, "number=66");		
				
		// By default the history is read only
		assertAction("Print.generatePdf");
		// History offers printing but no creation or deletion.
		assertNoAction("CRUD.new"); 
		assertNoAction("CRUD.deleteSelected"); 
		execute("List.viewDetail", "row=0");				
		assertNoEditable("dateTime");
		assertNoEditable("user");
		assertNoEditable("ip");
		assertNoEditable("action");
		assertNoEditable("entity");
		assertNoEditable("key");
		assertNoEditable("changes");		
	}
	
	public void testLargePhoto() throws Exception { 
		// The photo of product 5 is cleared and committed first, so the upload below starts from
		// an empty photo.
		Product product = XPersistence.getManager().find(Product.class, 5);
		product.setPhoto(null);
		XPersistence.commit();
		
		login("admin", "admin");
		// Row 4 is the fifth row of the list, which the next line checks is product number 5.
		execute("List.viewDetail", "row=4");
		assertValue("number", "5");  
		assertValue("description", "BMW 330i");
		uploadFile("photo", "test-images/my-bmw-330i.jpg"); 
		execute("CRUD.save");
		assertMessage("Product modified successfully");
		
		product = XPersistence.getManager().find(Product.class, 5);
		product.setPhoto(null);
	}

}
