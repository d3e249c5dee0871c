// Stands in for the FenreNor framework: the state of a module in a user's session, and the running of its actions.
package org.fenrenor.web;

import java.lang.reflect.*;
import java.util.*;

import javax.persistence.*;
import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;

public class ModuleContext {

	public static final String APPLICATION = "XavaPro";
	private static final String USER = "naviox.user", ORGANIZATION = "naviox.organization";

	private final String module, organization;
	private final MetaModule metaModule;
	private HttpSession session;
	private String mode;
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, String> argv = new HashMap<>();
	private Object key;
	private List<Object> listKeys = new ArrayList<>();
	private String orderBy;
	private boolean descending;
	private final List<String []> messages = new ArrayList<>();
	private String url;

	private ModuleContext(String organization, String module, MetaModule metaModule) {
		this.organization = organization;
		this.module = module;
		this.metaModule = metaModule;
		this.mode = metaModule.getInitialMode();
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
		if (created && metaModule.getInitAction() != null) context.execute(metaModule.getInitAction(), null);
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

	/** Takes the values of the module's fields from a request. */
	public void readValues(HttpServletRequest request) {
		String prefix = getPrefix();
		for (String [] member: "detail".equals(mode) ? metaModule.getDetailMembers() : Collections.<String []>emptyList()) {
			String value = request.getParameter(prefix + member[0].replace(".", "___"));
			if (value != null) values.put(member[0], value);
			else if (Beans.getType(getModelClassOrObject(), member[0]) == boolean.class) values.put(member[0], "false");
		}
	}

	private Class<?> getModelClassOrObject() {
		Class<?> model = metaModule.getModelClass();
		return model == null ? Object.class : model;
	}

	/** Shows in detail the entity with that key, or an error when there is none. */
	public void showDetail(String keyText) throws Exception {
		Class<?> model = metaModule.getModelClass();
		String keyName = Beans.getKeyName(model);
		Object entity = XPersistence.getManager().find(model, Beans.parse(keyText, Beans.getType(model, keyName)));
		if (entity == null) {
			addError("object_not_found", metaModule.getModelName(), Labels.get(keyName) + ":" + keyText);
			return;
		}
		setEntity(entity);
	}

	/** Shows an entity in detail mode, and remembers its key. */
	public void setEntity(Object entity) {
		mode = "detail";
		key = entity == null ? null : Beans.get(entity, Beans.getKeyName(entity.getClass()));
		values.clear();
		if (entity != null) for (String [] member: metaModule.getDetailMembers()) values.put(member[0], Beans.format(Beans.get(entity, member[0])));
	}

	/** The entity shown in detail, null when it is a new one. */
	public Object getEntity() {
		return key == null ? null : XPersistence.getManager().find(metaModule.getModelClass(), key);
	}

	/** Copies the values of the editable members to the entity. */
	public void copyValuesTo(Object entity) throws Exception {
		for (String [] member: metaModule.getDetailMembers()) {
			if (isEditable(member) && values.containsKey(member[0])) Beans.set(entity, member[0], values.get(member[0]));
		}
	}

	/** A member is editable unless it has the hint readOnly, or is the key of an entity already saved. */
	public boolean isEditable(String [] member) {
		if (Arrays.asList(member).contains("readOnly")) return false;
		Class<?> model = metaModule.getModelClass();
		return key == null || model == null || !Beans.isEntity(model) || !member[0].equals(Beans.getKeyName(model));
	}

	public List<Object> getListKeys() {
		return listKeys;
	}

	public void setListKeys(List<Object> listKeys) {
		this.listKeys = listKeys;
	}

	public Query createListQuery() {
		Class<?> model = metaModule.getModelClass();
		String order = orderBy != null ? orderBy : Beans.getKeyName(model);
		return XPersistence.getManager().createQuery("from " + model.getSimpleName() + " e order by e." + order + (descending ? " desc" : ""));
	}

	public void orderBy(String property) {
		descending = property.equals(orderBy) && !descending;
		orderBy = property;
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

	private void add(String type, String id, Object... arguments) {
		messages.add(new String [] { type, XavaResources.getString(id, arguments) });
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

	public String getUser() {
		return Objects.equals(session.getAttribute(ORGANIZATION), organization) ? (String) session.getAttribute(USER) : null;
	}

	public void setUser(String user) {
		session.setAttribute(USER, user);
		session.setAttribute(ORGANIZATION, organization);
	}

	/** The path of the organization's root: /XavaPro/ or /XavaPro/o/{Org}/. */
	public String getOrganizationPath() {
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
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public String getArgv(String name) {
		return argv.get(name);
	}

	public Object getKey() {
		return key;
	}

	/** The path the browser goes to after the action, once. */
	public String takeURL() {
		String result = url;
		url = null;
		return result;
	}

	/** After the action, the browser goes to that path. */
	public void setURL(String url) {
		this.url = url;
	}

}
