/*
 * Phone-UI tests for the Product module. They cover going back from a directly entered module to
 * the module list, creating and renaming an author through a descriptions-list reference, and
 * uploading an image and an attached file. A private page field, read through the getHtmlPage
 * override, lets one test use the page returned by clicking a link, while the others use the base
 * class's page. Data a test creates is removed with JPQL at its end.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.phone.tests.PhoneTestBase;

import javax.persistence.Query;

import org.fenrenor.jpa.XPersistence;
import org.fenrenor.tests.HtmlUnitUtils;
import org.fenrenor.util.Strings;

public class ProductTest extends PhoneTestBase {
	
	/**
	 * Null until the back link is clicked; after that, the page that the click returned.
	 */
	private HtmlPage htmlPage;

	public ProductTest(String testName) {
		super(testName, "Product");
	}
	
	public void testGoBackWhenEnteringDirectlyToAModule() throws Exception { 
		login("admin", "admin");		
		HtmlUnitUtils.assertElementNotExist(getHtmlPage(), "modules_list_box");
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "xava_last_module_change");
		// The back link to ../phone shows the arrow icon, and clicking it must lead to the module
		// list.
		assertTrue(getHtmlPage().getAnchorByHref("../phone").asXml().contains("mdi-arrow-left"));
		htmlPage = getHtmlPage().getAnchorByHref("../phone").click();
		HtmlUnitUtils.assertElementExists(getHtmlPage(), "modules_list_box");
		HtmlUnitUtils.assertElementNotExist(getHtmlPage(), "xava_last_module_change");		
	}
	
	public void testDescriptionsList_groups_zeroesInList() throws Exception { 
		login("admin", "admin");
		
		// Row 3 shows a price of zero as "Price: 0.00" rather than leaving it out.
		assertValueInList(3, Strings.multiline(new String[] { 
			"Learn FenreNor by example",
			"4",			
			"Price: 0.00"					
		}));
		execute("List.viewDetail", "row=0");
		
		assertTrue(getHtml().contains("Book info"));
		// Kept so that the product's author can be restored before the author created here is
		// deleted.
		String originalAuthorOid = getValue("author.oid");
		assertValidValuesCount("author.oid", 4);
		assertDescriptionValue("author.oid", "Tom DeMarco and Timothy Lister");
	
		execute("Reference.createNew", "model=Author,keyProperty=author");
		String [] createReferenceActions = { 
				"NewCreation.cancel", "NewCreation.saveNew",
				"Reference.createNew", "Reference.modify",
				"Collection.removeSelected", "Collection.add", 
				"Author.hello", "Author.bye", 
				"Print2.generatePdf", "Print2.generateExcel" 
			};
		assertActions(createReferenceActions);
		setValue("name", "Juan");
		execute("NewCreation.saveNew");
		// Creating an author adds one option to the list, from 4 to 5, and selects it.
		assertValidValuesCount("author.oid", 5);
		assertDescriptionValue("author.oid", "Juan");
		
		execute("Reference.modify", "model=Author,keyProperty=author");
		String [] modifyReferenceActions = { 
				"Modification.cancel", "Modification.update", 
				"Reference.createNew", "Reference.modify", 
				"Collection.removeSelected", "Collection.add", 
				"Author.hello", "Author.bye", 
				"Print2.generatePdf", "Print2.generateExcel" 
			};
		assertActions(modifyReferenceActions);
		setValue("name", "Juanito");
		execute("Modification.update");		
		// Renaming keeps 5 options and shows the new name.
		assertValidValuesCount("author.oid", 5);		
		assertDescriptionValue("author.oid", "Juanito");
		
		execute("CRUD.save");
		execute("Mode.list");
		
		execute("List.viewDetail", "row=0");
		assertValidValuesCount("author.oid", 5);
		assertDescriptionValue("author.oid", "Juanito");
		// The original author is restored first so the product no longer points to the one deleted
		// next, which is now named "Juanito".
		setValue("author.oid", originalAuthorOid);
		execute("CRUD.save");
		assertNoErrors();
		
		deleteAuthor("Juanito");
	}

	public void testChangeImage() throws Exception { 	
		login("admin", "admin");
		execute("CRUD.new");
		uploadFile("photo", "test-images/mobile.png");
		assertFile("photo", "image");
	}
	
	public void testUploadFile() throws Exception { 	
		login("admin", "admin");
		execute("List.viewDetail", "row=0");
		assertFilesCount("files", 0);
		uploadFile("files", "test-files/import-data.csv");
		// The page is reloaded before counting so that the file list shows the upload.
		reload();
		assertFilesCount("files", 1);
		// Deletes every attached file so the next run starts again at a count of 0.
		Query query = XPersistence.getManager().createQuery( "delete from AttachedFile");
		query.executeUpdate();					
	}
		
	@Override
	protected HtmlPage getHtmlPage() {
		// Falls back to the base class's page while no link has been clicked.
		return htmlPage == null?super.getHtmlPage():htmlPage;
	}

	private void deleteAuthor(String authorName) {
		XPersistence.getManager().createQuery(
				"delete from Author a where a.name = :name")
					.setParameter("name", authorName)
					.executeUpdate();
	}

}
