/*
 * Drives the mobile ("m") and phone ("p") front ends of the web application through HtmlUnit,
 * using a device browser profile, to check sign-in, menu navigation, PDF output, multitenant
 * sign-in, user-agent detection and list filtering. Each test creates its own WebClient through
 * connect, getPageWithBrowser or inline setup. It stores the client and the current page in two
 * fields, which the getHtmlPage and getWebClient overrides expose to the base class. After a click
 * that starts scripts, the code waits up to ten seconds and then rereads the page from window 0
 * instead of trusting the click's return value. tearDown closes whichever client is left.
 */
package com.fenrenor.test.tests.phone;

import com.gargoylesoftware.htmlunit.ElementNotFoundException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.fenrenor.naviox.tests.NaviOXTestBase;

import org.fenrenor.tests.HtmlUnitUtils;
import org.fenrenor.util.XavaResources;

public class DeviceTest extends NaviOXTestBase {

	/**
	 * Null until a test creates a client, which is why tearDown checks it.
	 */
	private WebClient webClient;
	/**
	 * The current page, reassigned after each navigation so that later lookups and the base-class
	 * accessors see the latest document.
	 */
	private HtmlPage htmlPage;
	
	public DeviceTest(String testName) {
		super(testName, "Menu");		 
	}
	
	/**
	 * Nothing is prepared here, so every test must create webClient and load a page before it
	 * touches htmlPage.
	 */
	@Override
	protected void setUp() throws Exception { //Avoiding the NaviOXTestBase do it	
	}	

	@Override
	protected void tearDown() throws Exception {	//Avoiding the NaviOXTestBase do it	
		// The null check covers a test that failed before creating a client.
		if (webClient != null) webClient.close();
	}
	
	@Override
	protected HtmlPage getHtmlPage() {
		return htmlPage;
	}
	
	@Override
	protected WebClient getWebClient() {		
		return webClient;
	}

	public void testGenerarPdfAndroid() throws Exception {
		// The URL is built by plain concatenation, so it relies on getContextPath ending with a
		// slash, as the "naviox/signOut.jsp" links below also do; a context of "/app/" gives
		// "/app/m/Author".
		connect("http://localhost:8080" + getContextPath() + "m" + "/Author");		
		login();
		htmlPage.getHtmlElementById("ox_XavaPro_Author__Print___generatePdf").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
		// get(1) requires the popup window to exist once the wait ends; with only one window open
		// it throws IndexOutOfBoundsException.
		HtmlPage popupPage = (HtmlPage) webClient.getWebWindows().get(1).getEnclosedPage(); // pdf opened in a second window
		assertTrue(popupPage.asXml().contains("PDF.js viewer"));
	}
	
	/**
	 * Uses the Android browser profile, turns CSS off, and makes script errors non-fatal so that a
	 * failing page script does not abort the test. It then loads the URL and waits for the scripts
	 * that start during load.
	 */
	private void connect(String url) throws Exception {
		webClient = new WebClient(HtmlUnitUtils.getAndroidBrowser());
		webClient.getOptions().setCssEnabled(false);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		htmlPage = webClient.getPage(url);
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
	}
	
	/**
	 * htmlPage must already show the sign-in form, so connect has to run first. The click's return
	 * value is discarded, and the page is reread from window 0 after the wait because scripts
	 * finish the navigation.
	 */
	private void login() throws Exception {		
		HtmlForm form = htmlPage.getFormByName("ox_XavaPro_SignIn__form");
		form.getInputByName("ox_XavaPro_SignIn__user").setValueAttribute("admin");
		form.getInputByName("ox_XavaPro_SignIn__password").setValueAttribute("admin");
		htmlPage.getHtmlElementById("ox_XavaPro_SignIn__SignIn___signIn").click();		
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage();
	}	
		
	/**
	 * Opens a module from its menu link, views row 0 and starts a new detail. The absence of the
	 * dialog title bar class in the markup shows that the detail opened without a dialog.
	 */
	public void testNoDialogEnteringFromMenu() throws Exception {
		connect("http://localhost:8080" + getContextPath() + "m" + "/SignIn");
		login();
		htmlPage = getAnchor(getContextPath() + "m/InvoiceNoSections?init=true").click();
		waitPageLoad();
		// Runs the list action through the page's script dispatcher, so no row anchor has to be
		// found and clicked.
		htmlPage.executeJavaScript("fenrenor.executeAction('XavaPro', 'InvoiceNoSections', '', false, 'List.viewDetail', 'row=0')");
		waitPageLoad();
		htmlPage.getHtmlElementById("ox_XavaPro_InvoiceNoSections__InvoiceNoSections___newDetail").click();
		waitPageLoad();
		assertFalse(htmlPage.asXml().contains("class=\"ui-dialog-titlebar "));
	}
	
	/**
	 * Waits for scripts that start within 10000 ms, then replaces htmlPage with what window 0 now
	 * shows. Callers that ignore a click's return value depend on this to pick up the new page.
	 */
	private void waitPageLoad() {		
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage();
	}

	/**
	 * Walks from the sign-in page to the root menu, a folder, a module, back to the folder, back
	 * to the root, and out to the sign-in page. At each level it checks which of the list box and
	 * the last-module-change element is present, and which link carries the back arrow.
	 */
	public void testMobileMenu() throws Exception {
		connect("http://localhost:8080" + getContextPath() + "m" + "/SignIn");		
		HtmlUnitUtils.assertElementNotExist(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		
		// Entering the aplication
		login();
		
		// Main menu
		HtmlUnitUtils.assertElementExists(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementNotExist(htmlPage, "xava_last_module_change");
		// After sign-in the root menu shows 2 folders and 2 modules; the Admin folder holds 9
		// modules.
		assertFoldersCount(2);
		assertModulesCount(2);
		assertModule(1, "InvoiceNoSections");
		// At root, the back arrow is the sign-out link, whose organization parameter is empty.
		assertTrue(htmlPage.getAnchorByHref(getContextPath()+ "naviox/signOut.jsp?organization=").asXml().contains("mdi-arrow-left"));
		assertAnchorNotExist("javascript:naviox.goBack()");    // because the main menu has no parent 
		
		// Folder menu 
		assertFolderLabel(0, "Admin");
		goFolder(0);
		assertTrue(htmlPage.getAnchorByHref("javascript:naviox.goBack()").asXml().contains("mdi-arrow-left")); // Return to the root menu
		assertAnchorNotExist(getContextPath()+ "naviox/signOut.jsp?organization="); // Sign out option is not shown in folder menu
		assertFoldersCount(0);
		assertModulesCount(9);
		htmlPage = getAnchor(getContextPath() + "m/Module?init=true").click(); 
		waitPageLoad();

		// Module page
		HtmlUnitUtils.assertElementNotExist(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		assertTrue(htmlPage.getAnchorByHref("../phone").asXml().contains("mdi-arrow-left")); // Return to the menu
		assertAnchorNotExist("javascript:naviox.goBack()");
		assertAnchorNotExist(getContextPath()+ "naviox/signOut.jsp?organization=");	
		// The relative "../phone" link returns to the menu, and the checks that follow show it is
		// still inside the folder the module was opened from.
		htmlPage = htmlPage.getAnchorByHref("../phone").click();
		HtmlUnitUtils.assertElementExists(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementNotExist(htmlPage, "xava_last_module_change");
		assertTrue(htmlPage.getAnchorByHref("javascript:naviox.goBack()").asXml().contains("mdi-arrow-left")); // Return to the folder menu
		assertAnchorNotExist(getContextPath()+ "naviox/signOut.jsp?organization=");  // Sign out option is not shown in folder menu

		// Root menu 
		assertFoldersCount(0);
		assertModulesCount(9);
		// The return value is not stored, and the counts that follow are read from the same
		// htmlPage after the wait, so goBack updates the current page in place.
		htmlPage.getAnchorByHref("javascript:naviox.goBack()").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
		assertFoldersCount(2);
		assertModulesCount(2);
		assertTrue(htmlPage.getAnchorByHref(getContextPath()+ "naviox/signOut.jsp?organization=").asXml().contains("mdi-arrow-left")); // go back to the root menu and see the sign out option
		assertAnchorNotExist("javascript:naviox.goBack()"); // this menu is the root menu
		htmlPage = htmlPage.getAnchorByHref(getContextPath()+ "naviox/signOut.jsp?organization=").click(); // Sign out			
		
		// Sign in page
		waitPageLoad();
		HtmlUnitUtils.assertElementNotExist(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		HtmlUnitUtils.assertElementExists(htmlPage, "ox_XavaPro_SignIn__user");
		HtmlUnitUtils.assertElementExists(htmlPage, "ox_XavaPro_SignIn__password");
		HtmlUnitUtils.assertPageURI(htmlPage, getContextPath() + "m/SignIn");		
	}
	
	/**
	 * Bookmarks the current module by script, goes to the menu and back, then removes the bookmark
	 * so that later runs start from the same menu state.
	 */
	public void testBookmarkModulesInMobileMenu() throws Exception {
		connect("http://localhost:8080" + getContextPath() + "m" + "/InvoiceNoSections");
		login();
		
		// Bookmarking from module Page
		htmlPage.executeJavaScript("Modules.bookmarkCurrentModule()");
		// A fixed one-second pause lets the bookmark script finish before the test navigates away.
		Thread.sleep(1000);		
		htmlPage = htmlPage.getAnchorByHref("../phone").click();	
		htmlPage = getAnchor(getContextPath() + "m/InvoiceNoSections?init=true").click();
		htmlPage.executeJavaScript("Modules.unbookmarkCurrentModule()");
		Thread.sleep(1000);		
	}
	
	private HtmlElement getAnchor(String url) throws Exception {
		return HtmlUnitUtils.getAnchor(htmlPage, url);		
	}
	
	/**
	 * Passes only when getAnchorByHref throws ElementNotFoundException. Finding the anchor fails
	 * the test with the "must_not_exist" resource message, formatted with the href.
	 */
	private void assertAnchorNotExist(String url) throws Exception {
		try {
			htmlPage.getAnchorByHref(url);
			fail(XavaResources.getString("must_not_exist", url));
		}
		catch (ElementNotFoundException ex) {
			// element not exist but this is correct		
		}		
	}	
	
	/**
	 * Builds the client inline, as connect does, but signs in to a named organization with its own
	 * password.
	 */
	public void testMultitenancy() throws Exception {
		webClient = new WebClient(HtmlUnitUtils.getAndroidBrowser());
		webClient.getOptions().setCssEnabled(false);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		htmlPage = webClient.getPage("http://localhost:8080" + getContextPath() + "m" + "/SignIn");
		// Entering the application
		waitPageLoad();
		HtmlUnitUtils.assertElementNotExist(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		HtmlForm form = htmlPage.getFormByName("ox_XavaPro_SignIn__form");
		HtmlInput organizationInput = form.getInputByName("ox_XavaPro_SignIn__organization___id");		
		// Both sibling inputs of the organization field are cast to HtmlInput, so the form must
		// place inputs directly before and after it.
		organizationInput.setValueAttribute("CreateSpaces");  
		((HtmlInput) organizationInput.getPreviousElementSibling()).setValueAttribute("Some things");
		((HtmlInput) organizationInput.getNextElementSibling()).setValueAttribute("Some things");
		form.getInputByName("ox_XavaPro_SignIn__user").setValueAttribute("admin");
		form.getInputByName("ox_XavaPro_SignIn__password").setValueAttribute("create");
		htmlPage.getHtmlElementById("ox_XavaPro_SignIn__SignIn___signIn").click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
		htmlPage = (HtmlPage) webClient.getWebWindows().get(0).getEnclosedPage();
		
		// Main menu
		HtmlUnitUtils.assertElementExists(htmlPage, "modules_list_box");
		HtmlUnitUtils.assertElementNotExist(htmlPage, "xava_last_module_change");
		assertFoldersCount(1);
		assertModulesCount(30);
		// The element with id Author_module sits inside its link, so its parent node is cast to
		// HtmlAnchor and clicked.
		HtmlAnchor authorLink = (HtmlAnchor) htmlPage.getHtmlElementById("Author_module").getParentNode();		
		htmlPage = authorLink.click();
		waitPageLoad();
		assertTrue(htmlPage.asXml().contains("Laura Sample"));
		htmlPage = htmlPage.getAnchorByHref("../phone").click(); // Return to the menu
		HtmlUnitUtils.assertElementExists(htmlPage, "modules_list_box");		
		HtmlUnitUtils.assertElementNotExist(htmlPage, "xava_last_module_change");
		assertFoldersCount(1);
		assertModulesCount(30);		
		
		// Signing out
		htmlPage = htmlPage.getAnchorByHref(getContextPath()+ "naviox/signOut.jsp?organization=CreateSpaces").click();
		waitPageLoad();
		HtmlUnitUtils.assertElementExists(htmlPage, "ox_XavaPro_SignIn__organization___id");
		HtmlUnitUtils.assertPageURI(htmlPage, getContextPath() + "m/SignIn");		
	}

	/**
	 * Loads the sign-in page under four user agents. All four pages contain the last-module-change
	 * element, but only the first two bodies include the sign-in title text.
	 */
	public void testDeviceDetection() throws Exception {
		htmlPage = getPageWithBrowser("Mozilla/5.0 (iPad; U; CPU OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");			
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		assertTrue(htmlPage.getBody().asText().contains("XavaPro - Sign in"));
		htmlPage = getPageWithBrowser("Mozilla/5.0 (Linux; Android 4.4.2; LG-V700 Build/KOT49I.A1403851714) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.93 Safari/537.36");			
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		assertTrue(htmlPage.getBody().asText().contains("XavaPro - Sign in"));
		htmlPage = getPageWithBrowser("Mozilla/5.0 (Linux; U; Android 4.1.1; es-es; Vodafone 875 Build/JRO03C) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.1 Mobile Safari/534.30 SVN/050HCG5");			
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		assertFalse(htmlPage.getBody().asText().contains("XavaPro - Sign in"));
		htmlPage = getPageWithBrowser("Mozilla/5.0 (iPhone; U; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");			
		HtmlUnitUtils.assertElementExists(htmlPage, "xava_last_module_change");
		assertFalse(htmlPage.getBody().asText().contains("XavaPro - Sign in"));		
	}
	
	/**
	 * Closes the previous client before building a new one for the given user-agent string, so
	 * each call starts a fresh session and tearDown only has the last client to close. The page is
	 * returned without waiting for background scripts.
	 */
	private HtmlPage getPageWithBrowser(String browser) throws Exception {
		if (webClient != null) webClient.close();
		webClient = new WebClient(HtmlUnitUtils.getBrowser(browser));
		webClient.getOptions().setCssEnabled(false);
		webClient.getOptions().setThrowExceptionOnScriptError(false);
		return webClient.getPage("http://localhost:8080" + getContextPath() + "m" + "/SignIn");
	}
	
	public void testFilterCustomerList() throws Exception {
		connect("http://localhost:8080" + getContextPath() + "p" + "/Customer");
		login();
		assertCustomerListRowCount(21);

		HtmlElement filter = htmlPage.getHtmlElementById("filter_list_text");
		// type simulates key presses, so key-driven filtering fires. The assertion on the value
		// attribute confirms the ampersand is kept exactly as typed.
		filter.type("r&mon");		
		assertEquals("r&mon", filter.getAttribute("value"));
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);		
		// The filter narrows the list from 21 rows to 2.
		assertCustomerListRowCount(2);
		
		// The anchor matched for row 9 exists although only two rows remain, so the row argument
		// is not the position within the filtered list.
		executeViewCustomerDetail(9);		
		assertCustomerValue("number", "11");
		assertCustomerValue("name", "R&MON RODRIGUEZ");
	}
	
	private void assertCustomerListRowCount(int value) {
		// Matches only divs whose class attribute is exactly "phone-list-element"; an element with
		// any extra class is not counted.
		int count = htmlPage.getByXPath("//div[@class='phone-list-element']").size();
		assertEquals(value, count);
	}
	
	private void executeViewCustomerDetail(int row) throws Exception {
		// The closing quote is part of the pattern, so row 9 matches "row=9" but not "row=19".
		// get(0) throws if no anchor matches.
		HtmlAnchor anchor = (HtmlAnchor) htmlPage.getByXPath("//a[contains(@href, \"'List.viewDetail', 'row=" + row + "'\")]").get(0);
		anchor.click();
		webClient.waitForBackgroundJavaScriptStartingBefore(10000);
	}
	
	private void assertCustomerValue(String name, String value) {
		// The id is the fixed prefix plus the property name, so "name" looks up
		// "ox_XavaPro_Customer__name"; get(0) throws if no such input exists.
		HtmlInput input = (HtmlInput) htmlPage.getByXPath("//input[@id='ox_XavaPro_Customer__" + name + "']").get(0);
		assertEquals(value, input.getAttribute("value"));
	}
	
}
