// Stands in for the FenreNor framework: the state of a module in a user's session, and the running of its actions.
package org.fenrenor.web;

import java.lang.reflect.*;
import java.util.*;

import javax.servlet.http.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;

public class ModuleContext {

	public static final String APPLICATION = "XavaPro";
	/** The organization of a user signed in for every organization. */
	public static final String ALL_ORGANIZATIONS = "*";
	private static final String USER = "naviox.user", ORGANIZATION = "naviox.organization";

	private final String module, organization;
	private final MetaModule metaModule;
	private static AccessTracker accessTracker;
	private HttpSession session;
	private String remoteAddress, baseURL;
	private final List<View> views = new ArrayList<>();
	private final Map<String, String> argv = new HashMap<>();
	private final List<String []> messages = new ArrayList<>();
	private final Set<String> excludedActions = new HashSet<>();
	private Map<String, String []> pageParameters = new HashMap<>();
	private final Map<String, Restrictions> restrictions = new HashMap<>();
	private String url, windowURL;
	private boolean phone;
	private int phoneRows;

	private ModuleContext(String organization, String module, MetaModule metaModule) {
		this.organization = organization;
		this.module = module;
		this.metaModule = metaModule;
		views.add(new View(metaModule, metaModule.getInitialMode()));
		views.get(0).setContext(this, module);
	}

	/** The context of the module in the session, created and initialized the first time. */
	public static ModuleContext get(HttpServletRequest request, String organization, String module) throws Exception {
		MetaModule metaModule = MetaModule.get(module);
		if (metaModule == null) throw new XavaException("Module not found: " + module);
		HttpSession session = request.getSession();
		String id = "xava.context." + organization + "." + module;
		ModuleContext context = (ModuleContext) session.getAttribute(id);
		boolean created = context == null;
		if (created) {
			context = new ModuleContext(organization, module, metaModule);
			session.setAttribute(id, context);
		}
		context.session = session;
		context.restrictions.clear();
		context.remoteAddress = request.getRemoteAddr();
		context.baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		if (created && metaModule.getInitAction() != null) context.execute(metaModule.getInitAction(), null);
		if (created && context.isEmptyList()) context.setEntity(metaModule.getModelClass().getDeclaredConstructor().newInstance()); // Nothing to list: one to create
		if (created) ListCustomizingActions.restore(context);
		return context;
	}

	public static void remove(HttpServletRequest request, String organization, String module) {
		request.getSession().removeAttribute("xava.context." + organization + "." + module);
	}

	/** Runs an action with its arguments, given as "name=value,name=value". */
	public void execute(String action, String arguments) throws Exception {
		String method = MetaModule.getActionMethod(action);
		if (method == null) throw new XavaException("Action not found: " + action);
		argv.clear();
		if (arguments != null) for (String argument: arguments.split(",")) {
			String [] pair = argument.split("=", 2);
			if (pair.length == 2) argv.put(pair[0].trim(), pair[1].trim());
		}
		String [] classAndMethod = method.split("#");
		try {
			Class.forName(classAndMethod[0]).getMethod(classAndMethod[1], ModuleContext.class).invoke(null, this);
		}
		catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Exception) throw (Exception) ex.getCause();
			throw ex;
		}
	}

	/** Takes the values of the module's fields, the rows checked in its list and collections and its list's conditions from a request. */
	public void readValues(HttpServletRequest request) {
		String prefix = getPrefix();
		View view = getView();
		for (String [] member: "detail".equals(view.getMode()) ? view.getMembers() : Collections.<String []>emptyList()) {
			for (String name: view.isElementCollection(member[0]) ? request.getParameterMap().keySet() : Collections.<String>emptySet()) {
				if (name.startsWith(prefix + member[0] + "___")) view.getValues().put(name.substring(prefix.length()).replace("___", "."), request.getParameter(name));
			}
			if (Beans.isCollection(view.getModelClass(), member[0]) || view.isFile(member[0])) continue;
			String value = request.getParameter(prefix + member[0].replace(".", "___"));
			if (Arrays.asList(member).contains("multiple")) {
				String [] chosen = request.getParameterValues(prefix + member[0]);
				view.getValues().put(member[0], chosen == null ? "" : String.join(",", chosen));
			}
			else if (value != null) view.getValues().put(member[0], value);
			else if (Beans.getType(getModelClassOrObject(), member[0]) == boolean.class || Arrays.asList(member).contains("boolean")) view.getValues().put(member[0], "false");
		}
		for (String name: request.getParameterMap().keySet()) {
			String table = name.equals(prefix + "xava_selected") ? "" : name.startsWith(prefix + "xava_collectionTab_") ? name.substring(prefix.length() + 19).replaceFirst("__selected$", "") : null;
			if (table == null) continue;
			view.getSelectedRows(table).clear();
			for (String row: request.getParameterValues(name)) view.getSelectedRows(table).add(Integer.valueOf(row.replace("selected:", "")));
		}
		for (int i = 0; "import".equals(view.getMode()) && i < view.getImportRows().get(0).length; i++) view.getValues().put("columns." + i, request.getParameter(prefix + "columns___" + i));
		String [] chosen = request.getParameterValues(prefix + "selectedProperties");
		if ("columns".equals(view.getMode())) view.setChosenColumns(chosen == null ? Collections.emptyList() : Arrays.asList(chosen));
		if (request.getParameter(prefix + "list_configurations") != null) view.getValues().put("list_configurations", request.getParameter(prefix + "list_configurations"));
		List<String> conditions = new ArrayList<>();
		for (int i = 0; request.getParameter(prefix + "conditionValue___" + i) != null; i++) conditions.add(request.getParameter(prefix + "conditionValue___" + i).trim());
		if (!conditions.isEmpty()) view.setConditionValues(conditions);
	}

	/** A member took a new value: its action onChange runs, and the calculated members follow. */
	public void changed(String member) throws Exception {
		String onChange = getView().getHint(member, "onChange", null);
		if (onChange != null) execute(onChange, null);
		getView().recalculate();
	}

	/** The rows an action works on: the one in its argument row, or else those checked in the list ("") or in the collection. */
	public List<Integer> getSelectedRows(String table) {
		String row = getArgv("row");
		return row != null ? Collections.singletonList(Integer.valueOf(row)) : getView().getSelectedRows(table);
	}

	private Class<?> getModelClassOrObject() {
		Class<?> model = getView().getModelClass();
		return model == null ? Object.class : model;
	}

	/** A list without rows in a module that creates them. */
	private boolean isEmptyList() {
		return "list".equals(getMode()) && metaModule.getActions().contains("CRUD.new") && getView().createListQuery().setMaxResults(1).getResultList().isEmpty();
	}

	/** Shows in detail the entity with that key, or an error when there is none. */
	public void showDetail(String keyText) throws Exception {
		Class<?> model = getView().getModelClass();
		String keyName = Beans.getKeyName(model);
		Object entity = XPersistence.getManager().find(model, Beans.parse(keyText, Beans.getType(model, keyName)));
		if (entity == null) {
			addError("object_not_found", model.getSimpleName(), Labels.get(keyName) + ":" + keyText);
			return;
		}
		consult(entity);
	}

	/** Shows an entity read by the user, and records it in the history. */
	public void consult(Object entity) {
		setEntity(entity);
		track("Consulted", entity, null);
	}

	/** Records an access to an entity (Created, Consulted, Modified, Removed) with the tracker of the application, if it has one. */
	public void track(String access, Object entity, Map<String, String []> changes) {
		if (accessTracker != null) accessTracker.track(this, access, entity, changes);
	}

	public static void setAccessTracker(AccessTracker tracker) {
		accessTracker = tracker;
	}

	/** Shows an entity in the current view, in detail mode; a new instance for a new entity. */
	public void setEntity(Object entity) {
		getView().setEntity(entity);
	}

	/** The entity shown in detail, null when it is a new one. */
	public Object getEntity() {
		return getView().getEntity();
	}

	/** Copies the values of the editable members to the entity. */
	public void copyValuesTo(Object entity) throws Exception {
		getView().copyValuesTo(entity);
	}

	/** The current view: the top dialog, or else the module's own view. */
	public View getView() {
		return views.get(views.size() - 1);
	}

	/** The view under the current one: the one a dialog works on. */
	public View getParentView() {
		return views.get(views.size() - 2);
	}

	public void showDialog(View dialog) {
		dialog.setContext(this, null);
		views.add(dialog);
	}

	/** The restrictions of the user on a module, read once a request. */
	public Restrictions getRestrictions(String module) {
		return restrictions.computeIfAbsent(Objects.toString(module, ""), name -> Restrictions.of(this, module));
	}

	public void closeDialog() {
		if (views.size() > 1) views.remove(views.size() - 1);
	}

	/** The views shown as dialogs over the module's own, the top one last. */
	public List<View> getDialogs() {
		return views.subList(1, views.size());
	}

	public boolean isDialog() {
		return views.size() > 1;
	}

	public String getPrefix() {
		return "ox_" + APPLICATION + "_" + module + "__";
	}

	public void addMessage(String id, Object... arguments) {
		add("message", id, arguments);
	}

	public void addError(String id, Object... arguments) {
		add("error", id, arguments);
	}

	public void addWarning(String id, Object... arguments) {
		add("warning", id, arguments);
	}

	public void addInfo(String id, Object... arguments) {
		add("info", id, arguments);
	}

	/** The error of a failed action: a XavaException among its causes that names a message, else an unexpected error. */
	public void addError(Exception exception) {
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (!(cause instanceof XavaException)) continue;
			try {
				addError(cause.getMessage());
				return;
			}
			catch (MissingResourceException ex) {
			}
		}
		exception.printStackTrace();
		addError("unexpected_error", exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
	}

	/** The message is HTML: the text of the bundle, with the arguments escaped. */
	private void add(String type, String id, Object... arguments) {
		Object [] escaped = arguments.clone();
		for (int i = 0; i < escaped.length; i++) if (escaped[i] instanceof String) escaped[i] = ModuleRenderer.escape((String) escaped[i]);
		messages.add(new String [] { type, XavaResources.getString(id, escaped) });
	}

	public boolean hasErrors() {
		return messages.stream().anyMatch(message -> message[0].equals("error"));
	}

	/** The messages since the last time they were taken. */
	public List<String []> takeMessages() {
		List<String []> result = new ArrayList<>(messages);
		messages.clear();
		return result;
	}

	/** The user signed in the module's organization; none once the session has ended. */
	public String getUser() {
		try {
			Object signedIn = session.getAttribute(ORGANIZATION);
			return Objects.equals(signedIn, organization) || ALL_ORGANIZATIONS.equals(signedIn) ? (String) session.getAttribute(USER) : null;
		}
		catch (IllegalStateException ex) {
			return null;
		}
	}

	public void setUser(String user) {
		setUser(user, organization);
	}

	/** Signs in the user of another organization (null for root) than the module's. */
	public void setUser(String user, String organization) {
		session.setAttribute(USER, user);
		session.setAttribute(ORGANIZATION, organization);
	}

	/** The path of the organization's root: /XavaPro/ or /XavaPro/o/{Org}/. */
	public String getOrganizationPath() {
		return getOrganizationPath(organization);
	}

	public String getOrganizationPath(String organization) {
		return session.getServletContext().getContextPath() + "/" + (organization == null ? "" : "o/" + organization + "/");
	}

	public HttpSession getSession() {
		return session;
	}

	public String getModule() {
		return module;
	}

	public String getOrganization() {
		return organization;
	}

	public MetaModule getMetaModule() {
		return metaModule;
	}

	public String getMode() {
		return getView().getMode();
	}

	public void setMode(String mode) {
		getView().setMode(mode);
	}

	public Map<String, String> getValues() {
		return getView().getValues();
	}

	public String getValue(String name) {
		return getValues().get(name);
	}

	/** The module's buttons don't show the action. */
	public void excludeAction(String action) {
		excludedActions.add(action);
	}

	public boolean isExcluded(String action) {
		return excludedActions.contains(action) || getRestrictions(module).isExcluded(action);
	}

	/** The parameters of the URL of the page that shows the module. */
	public void setPageParameters(Map<String, String []> parameters) {
		pageParameters = new HashMap<>(parameters);
	}

	public String getPageParameter(String name) {
		String [] values = pageParameters.get(name);
		return values == null ? null : values[0];
	}

	/** The scheme, host and port the browser used: "http://localhost:8080". */
	public String getBaseURL() {
		return baseURL;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getArgv(String name) {
		return argv.get(name);
	}

	/** The path the browser goes to after the action, once. */
	public String takeURL() {
		String result = url;
		url = null;
		return result;
	}

	/** After the action, the browser opens that path in a new window, and the page stays. */
	public void openWindow(String url) {
		this.windowURL = url;
	}

	public String takeWindowURL() {
		String result = windowURL;
		windowURL = null;
		return result;
	}

	/** After the action, the browser shows its page anew. */
	public void reloadPage() {
		url = "";
	}

	/** After the action, the browser goes to that path. */
	public void setURL(String url) {
		this.url = url;
	}

	/** The module is shown on a phone, or else on a desktop; a page shown anew lists a phone's first rows again. */
	public void setPhone(boolean phone) {
		this.phone = phone;
		phoneRows = PhoneRenderer.PAGE_ROWS;
	}

	public boolean isPhone() {
		return phone;
	}

	/** How many rows of the list a phone shows. */
	public int getPhoneRows() {
		return phoneRows;
	}

	public void setPhoneRows(int phoneRows) {
		this.phoneRows = phoneRows;
	}

}
