// Stands in for the FenreNor framework: the test driver, a JUnit 3 test case that drives a module of the running application through HtmlUnit.
package org.fenrenor.tests;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import com.gargoylesoftware.htmlunit.*;
import com.gargoylesoftware.htmlunit.html.*;

import junit.framework.*;

import org.fenrenor.jpa.*;

public class ModuleTestBase extends TestCase {

	private static final Pattern ACTION = Pattern.compile("executeAction\\(\\s*'[^']*'\\s*,\\s*'([^']*)'\\s*,\\s*(?:'[^']*'|[^,]*),[^,]*,\\s*'([^']*)'(?:\\s*,\\s*'([^']*)')?");
	private static final Pattern MODULE_OF_URL = Pattern.compile("(?:^|/)m/(\\w+)");
	private static Properties properties;
	private String module, urlModule; // The module the test works with in the page, and the one its URL opens
	private String moduleURL;
	private String locale;
	private WebClient webClient;

	public ModuleTestBase(String testName, String moduleName) {
		super(testName);
		this.module = moduleName;
		this.urlModule = moduleName;
	}

	protected void setUp() throws Exception {
		XPersistence.reset();
		XPersistence.setPersistenceUnit("junit");
		EmailNotificationsUtils.emptyMailbox();
		resetModule();
	}

	protected void tearDown() throws Exception {
		if (webClient != null) webClient.close();
		XPersistence.commit();
	}

	public static String getXavaJUnitProperty(String name, String defaultValue) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = ModuleTestBase.class.getClassLoader().getResourceAsStream("xava-junit.properties")) {
				if (in != null) properties.load(in);
			}
			catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		return properties.getProperty(name, defaultValue);
	}

	protected String getHost() {
		return getXavaJUnitProperty("host", "localhost");
	}

	protected String getPort() {
		return getXavaJUnitProperty("port", "8080");
	}

	protected String getContextPath() {
		return getXavaJUnitProperty("contextPath", "/XavaPro/");
	}

	private String getApplication() {
		return getXavaJUnitProperty("application", "XavaPro");
	}

	protected String getModule() {
		return module;
	}

	protected String getModuleURL() {
		return "http://" + getHost() + ":" + getPort() + getContextPath() + (moduleURL == null ? "m/" + urlModule : moduleURL);
	}

	protected void setModuleURL(String moduleURL) {
		this.moduleURL = moduleURL;
	}

	protected BrowserVersion getBrowserVersion() throws Exception {
		return BrowserVersion.getDefault();
	}

	protected WebClient getWebClient() {
		return webClient;
	}

	/** The first window, made the current one again when a popup or another window took its place. */
	private WebWindow getMainWindow() {
		WebWindow window = getWebClient().getTopLevelWindows().get(0);
		getWebClient().setCurrentWindow(window);
		return window;
	}

	protected HtmlPage getHtmlPage() {
		return (HtmlPage) getMainWindow().getEnclosedPage();
	}

	protected String getHtml() {
		return getHtmlPage().asXml();
	}

	protected String decorateId(String name) {
		return "ox_" + getApplication() + "_" + module + "__" + name.replace(".", "___");
	}

	protected void waitAJAX() {
		getWebClient().waitForBackgroundJavaScriptStartingBefore(10000);
	}

	protected void resetModule() throws Exception {
		if (webClient != null) webClient.close();
		webClient = new WebClient(getBrowserVersion());
		webClient.getOptions().setCssEnabled(false);
		webClient.getOptions().setThrowExceptionOnScriptError(true);
		webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
		if (locale != null) webClient.addRequestHeader("Accept-Language", locale);
		Matcher named = MODULE_OF_URL.matcher(moduleURL == null ? "" : moduleURL);
		if (moduleURL == null) module = urlModule;
		else if (named.find()) module = named.group(1);
		load(getModuleURL());
	}

	private void load(String url) throws Exception {
		getWebClient().getPage(getMainWindow(), new WebRequest(new URL(url)));
		waitAJAX();
	}

	protected void reload() throws Exception {
		getHtmlPage().refresh();
		waitAJAX();
	}

	protected void setLocale(String locale) throws Exception {
		this.locale = locale;
		getWebClient().addRequestHeader("Accept-Language", locale);
		reload();
	}

	protected void changeModule(String module) throws Exception {
		this.module = module;
		this.urlModule = module;
		load(getModuleURL());
	}

	protected void selectModuleInPage(String module) {
		this.module = module;
	}

	protected void login(String user, String password) throws Exception {
		String module = this.module;
		selectModuleInPage("SignIn");
		setValue("user", user);
		setValue("password", password);
		execute("SignIn.signIn");
		assertNoErrors();
		selectModuleInPage(module);
	}

	protected void logout() throws Exception {
		load("http://" + getHost() + ":" + getPort() + getContextPath() + "naviox/signOut.jsp?organization=");
		load(getModuleURL());
	}

	public static void assertNotEquals(String message, Object unexpected, Object actual) {
		assertFalse(message, Objects.equals(unexpected, actual));
	}

	// Actions

	protected void execute(String action) throws Exception {
		execute(action, null);
	}

	protected void execute(String action, String arguments) throws Exception {
		assertAction(action);
		runAction(action, arguments);
	}

	private void runAction(String action, String arguments) throws Exception {
		getHtmlPage().executeJavaScript("fenrenor.executeAction('" + getApplication() + "', '" + module + "', '', false, '" + action + "'" +
			(arguments == null ? "" : ", '" + arguments + "'") + ")");
		waitAJAX();
	}

	private List<String> getActions(String arguments) {
		List<String> actions = new ArrayList<>();
		for (HtmlElement element: getHtmlPage().getHtmlElementDescendants()) {
			for (String attribute: new String [] { "href", "onclick" }) {
				Matcher matcher = ACTION.matcher(element.getAttribute(attribute));
				while (matcher.find()) {
					if (module.equals(matcher.group(1)) && (arguments == null || arguments.equals(Objects.toString(matcher.group(3), "")))) actions.add(matcher.group(2));
				}
			}
		}
		return actions;
	}

	protected void assertAction(String action) {
		assertAction(action, null);
	}

	protected void assertAction(String action, String arguments) {
		assertTrue("Action " + action + (arguments == null ? "" : " " + arguments) + " not available", getActions(arguments).contains(action));
	}

	protected void assertNoAction(String action) {
		assertNoAction(action, null);
	}

	protected void assertNoAction(String action, String arguments) {
		assertFalse("Action " + action + (arguments == null ? "" : " " + arguments) + " must not be available", getActions(arguments).contains(action));
	}

	protected void assertActions(String [] actions) {
		assertEquals(new TreeSet<>(Arrays.asList(actions)), new TreeSet<>(getActions(null)));
	}

	// Messages

	private List<String> getMessages(String type) {
		List<String> messages = new ArrayList<>();
		DomElement table = getHtmlPage().getElementById(decorateId("messages_table"));
		if (table != null) for (HtmlElement message: byClass(table, "ox-" + type)) messages.add(message.asText().trim());
		return messages;
	}

	private void assertMessage(String type, String message, boolean expected) {
		List<String> messages = getMessages(type);
		assertEquals("'" + message + "' in " + type + "s " + messages, expected, messages.contains(message));
	}

	private void assertNoMessages(String type) {
		assertEquals("No " + type + "s expected", Collections.emptyList(), getMessages(type));
	}

	protected void assertError(String message) {
		assertMessage("error", message, true);
	}

	protected void assertNoError(String message) {
		assertMessage("error", message, false);
	}

	protected void assertErrorsCount(int count) {
		assertEquals(getMessages("error").toString(), count, getMessages("error").size());
	}

	protected void assertNoErrors() {
		assertNoMessages("error");
	}

	protected void assertMessage(String message) {
		assertMessage("message", message, true);
	}

	protected void assertNoMessages() {
		assertNoMessages("message");
	}

	protected void assertWarning(String message) {
		assertMessage("warning", message, true);
	}

	protected void assertNoWarnings() {
		assertNoMessages("warning");
	}

	protected void assertInfo(String message) {
		assertMessage("info", message, true);
	}

	protected void assertNoInfos() {
		assertNoMessages("info");
	}

	// Fields

	private HtmlElement getElement(String name) {
		return (HtmlElement) getHtmlPage().getElementById(decorateId(name));
	}

	private HtmlElement getExistingElement(String name) {
		HtmlElement element = getElement(name);
		assertNotNull(decorateId(name) + " not found", element);
		return element;
	}

	private static String getValue(HtmlElement element) {
		if (element instanceof HtmlCheckBoxInput) return String.valueOf(((HtmlCheckBoxInput) element).isChecked());
		if (element instanceof HtmlInput) return ((HtmlInput) element).getValueAttribute();
		if (element instanceof HtmlTextArea) return ((HtmlTextArea) element).getText();
		if (element instanceof HtmlSelect) {
			List<HtmlOption> options = ((HtmlSelect) element).getSelectedOptions();
			return options.isEmpty() ? "" : options.get(0).getValueAttribute();
		}
		return element.asText().trim();
	}

	private void setValue(HtmlElement element, String value) throws Exception {
		if (element instanceof HtmlSelect) ((HtmlSelect) element).setSelectedAttribute(value, true);
		else if (element instanceof HtmlCheckBoxInput) ((HtmlCheckBoxInput) element).setChecked("true".equals(value));
		else {
			if (element instanceof HtmlTextArea) ((HtmlTextArea) element).setText(value);
			else ((HtmlInput) element).setValueAttribute(value);
			element.fireEvent("change");
		}
		waitAJAX();
	}

	protected String getValue(String name) {
		return getValue(getExistingElement(name));
	}

	protected void setValue(String name, String value) throws Exception {
		setValue(getExistingElement(name), value);
	}

	protected void assertValue(String name, String value) {
		assertEquals(name, value, getValue(name));
	}

	private List<HtmlCheckBoxInput> getCheckBoxes(String name) {
		List<HtmlCheckBoxInput> checkBoxes = new ArrayList<>();
		for (DomElement element: getHtmlPage().getElementsByName(decorateId(name))) checkBoxes.add((HtmlCheckBoxInput) element);
		return checkBoxes;
	}

	protected void setValues(String name, String [] values) throws Exception {
		List<String> list = Arrays.asList(values);
		for (HtmlCheckBoxInput checkBox: getCheckBoxes(name)) checkBox.setChecked(list.contains(checkBox.getValueAttribute()));
		waitAJAX();
	}

	protected void assertValues(String name, String [] values) {
		List<String> actual = new ArrayList<>();
		for (HtmlCheckBoxInput checkBox: getCheckBoxes(name)) if (checkBox.isChecked()) actual.add(checkBox.getValueAttribute());
		assertEquals(name, new TreeSet<>(Arrays.asList(values)).toString(), new TreeSet<>(actual).toString());
	}

	protected void assertExists(String name) {
		getExistingElement(name);
	}

	protected void assertNotExists(String name) {
		assertNull(decorateId(name) + " must not exist", getElement(name));
	}

	private boolean isEditable(String name) {
		HtmlElement element = getExistingElement(name);
		return (element instanceof HtmlInput || element instanceof HtmlSelect || element instanceof HtmlTextArea) &&
			!element.hasAttribute("readonly") && !element.hasAttribute("disabled");
	}

	protected void assertEditable(String name) {
		assertTrue(name + " must be editable", isEditable(name));
	}

	protected void assertNoEditable(String name) {
		assertFalse(name + " must not be editable", isEditable(name));
	}

	protected void assertLabel(String name, String label) {
		assertEquals(label, getExistingElement("label_" + name).asText().trim());
	}

	private List<HtmlOption> getOptions(String name) {
		return ((HtmlSelect) getExistingElement(name)).getOptions();
	}

	protected void assertValidValues(String name, String [][] values) {
		List<String []> actual = new ArrayList<>();
		for (HtmlOption option: getOptions(name)) actual.add(new String [] { option.getValueAttribute(), option.asText().trim() });
		assertEquals(Arrays.deepToString(values), Arrays.deepToString(actual.toArray()));
	}

	protected void assertValidValuesCount(String name, int count) {
		assertEquals(count, getOptions(name).size());
	}

	protected void assertDescriptionValue(String name, String description) {
		List<HtmlOption> selected = ((HtmlSelect) getExistingElement(name)).getSelectedOptions();
		assertEquals(description, selected.isEmpty() ? "" : selected.get(0).asText().trim());
	}

	// Lists and collections

	private static List<HtmlElement> byClass(DomNode node, String cssClass) {
		return node.getByXPath(".//*[contains(concat(' ', normalize-space(@class), ' '), ' " + cssClass + " ')]");
	}

	private HtmlElement getTable(String collection) {
		return getExistingElement(collection == null ? "list" : "collection_" + collection);
	}

	private List<HtmlElement> getRows(String collection) {
		return byClass(getTable(collection), "ox-list-row");
	}

	private List<HtmlElement> getCells(String collection, int row) {
		List<HtmlElement> rows = getRows(collection);
		if (rows.isEmpty()) rows = byClass(getTable(collection), "ox-list-empty");
		assertTrue("Row " + row + " not found, there are " + rows.size(), row < rows.size());
		return byClass(rows.get(row), "ox-list-cell");
	}

	private String getCell(String collection, int row, int column) {
		return getCells(collection, row).get(column).asText().trim();
	}

	private String getCell(String collection, int row, String name) {
		List<HtmlElement> labels = getLabels(collection);
		for (int i = 0; i < labels.size(); i++) if (name.equals(labels.get(i).getAttribute("data-property"))) return getCell(collection, row, i);
		fail("Column " + name + " not found");
		return null;
	}

	private String getRowText(String collection, int row) {
		StringJoiner text = new StringJoiner(System.lineSeparator());
		for (HtmlElement cell: getCells(collection, row)) text.add(cell.asText().trim());
		return text.toString();
	}

	private List<HtmlElement> getLabels(String collection) {
		return byClass(getTable(collection), "ox-list-label");
	}

	protected int getListRowCount() {
		return getRows(null).size();
	}

	protected void assertListRowCount(int count) {
		assertEquals(count, getListRowCount());
	}

	protected void assertListColumnCount(int count) {
		assertEquals(count, getLabels(null).size());
	}

	protected void assertLabelInList(int column, String label) {
		assertEquals(label, getLabels(null).get(column).asText().trim());
	}

	protected String getValueInList(int row, int column) {
		return getCell(null, row, column);
	}

	protected String getValueInList(int row, String name) {
		return getCell(null, row, name);
	}

	protected String getValueInList(int row) {
		return getRowText(null, row);
	}

	protected void assertValueInList(int row, int column, String value) {
		assertEquals(value, getValueInList(row, column));
	}

	protected void assertValueInList(int row, String name, String value) {
		assertEquals(value, getValueInList(row, name));
	}

	protected void assertValueInList(int row, String value) {
		assertEquals(value, getValueInList(row));
	}

	protected int getCollectionRowCount(String collection) {
		return getRows(collection).size();
	}

	protected void assertCollectionRowCount(String collection, int count) {
		assertEquals(count, getCollectionRowCount(collection));
	}

	protected void assertLabelInCollection(String collection, int column, String label) {
		assertEquals(label, getLabels(collection).get(column).asText().trim());
	}

	protected String getValueInCollection(String collection, int row, int column) {
		return getCell(collection, row, column);
	}

	protected String getValueInCollection(String collection, int row, String name) {
		HtmlElement element = getElement(collection + "." + row + "." + name);
		return element == null ? getCell(collection, row, name) : getValue(element);
	}

	protected String getValueInCollection(String collection, int row) {
		return getRowText(collection, row);
	}

	protected void assertValueInCollection(String collection, int row, int column, String value) {
		assertEquals(value, getValueInCollection(collection, row, column));
	}

	protected void assertValueInCollection(String collection, int row, String name, String value) {
		assertEquals(value, getValueInCollection(collection, row, name));
	}

	protected void assertValueInCollection(String collection, int row, String value) {
		assertEquals(value, getValueInCollection(collection, row));
	}

	protected void setValueInCollection(String collection, int row, String name, String value) throws Exception {
		setValue(collection + "." + row + "." + name, value);
	}

	private void check(String name, String value, boolean checked) {
		for (HtmlCheckBoxInput checkBox: getCheckBoxes(name)) {
			if (value.equals(checkBox.getValueAttribute())) {
				checkBox.setChecked(checked);
				waitAJAX();
				return;
			}
		}
		fail("Check box " + decorateId(name) + " with value " + value + " not found");
	}

	protected void checkRow(int row) {
		check("xava_selected", "selected:" + row, true);
	}

	protected void checkRow(String name, String value) {
		check(name, value, true);
	}

	protected void checkRowCollection(String collection, int row) {
		check("xava_collectionTab_" + collection + "__selected", "selected:" + row, true);
	}

	protected void uncheckRowCollection(String collection, int row) {
		check("xava_collectionTab_" + collection + "__selected", "selected:" + row, false);
	}

	protected void moveRow(String collection, int from, int to) throws Exception {
		runAction("Collection.moveRow", "viewObject=xava_view_" + collection + ",from=" + from + ",to=" + to);
	}

	protected void setConditionValues(String [] values) throws Exception {
		for (int i = 0; i < values.length; i++) setValue("conditionValue." + i, values[i]);
	}

	private HtmlSelect getListConfigurations() {
		return (HtmlSelect) getExistingElement("list_configurations");
	}

	protected void selectListConfiguration(String title) {
		for (HtmlOption option: getListConfigurations().getOptions()) {
			if (title.equals(option.asText().trim())) {
				getListConfigurations().setSelectedAttribute(option, true);
				waitAJAX();
				return;
			}
		}
		fail("List configuration " + title + " not found");
	}

	protected void assertListSelectedConfiguration(String title) {
		assertEquals(title, getListConfigurations().getSelectedOptions().get(0).asText().trim());
	}

	protected void assertListAllConfigurations(String [] titles) {
		List<String> actual = new ArrayList<>();
		for (HtmlOption option: getListConfigurations().getOptions()) actual.add(option.asText().trim());
		assertEquals(Arrays.asList(titles), actual);
	}

	// Dialogs

	protected void assertDialog() {
		assertFalse("A dialog expected", byClass(getHtmlPage(), "ox-dialog").isEmpty());
	}

	protected void assertNoDialog() {
		assertTrue("No dialog expected", byClass(getHtmlPage(), "ox-dialog").isEmpty());
	}

	protected void assertDialogTitle(String title) {
		List<HtmlElement> titles = byClass(getHtmlPage(), "ox-dialog-title");
		assertFalse("A dialog expected", titles.isEmpty());
		assertEquals(title, titles.get(titles.size() - 1).asText().trim());
	}

	protected void closeDialog() throws Exception {
		runAction("Dialog.close", null);
	}

	// Files

	protected void uploadFile(String property, String path) {
		((HtmlFileInput) getExistingElement(property)).setFiles(new File(path).getAbsoluteFile());
		waitAJAX();
	}

	protected void assertFile(String property, String contentType) throws Exception {
		Object url = getHtmlPage().executeJavaScript("uploadEditor.getFileURL(document.getElementById('" + decorateId(property) + "'))").getJavaScriptResult();
		WebResponse response = getWebClient().loadWebResponse(new WebRequest(new URL(getHtmlPage().getUrl(), String.valueOf(url))));
		assertEquals(200, response.getStatusCode());
		assertTrue(response.getContentType() + " is not " + contentType, response.getContentType().startsWith(contentType));
	}

	protected void assertFilesCount(String property, int count) {
		String files = getExistingElement(property).getAttribute("data-files").trim();
		assertEquals(count, files.isEmpty() ? 0 : files.split(",").length);
	}

}
