package com.fenrenor.naviox.web;

import java.text.*;
import java.util.*;
import java.util.stream.*;

import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.model.Module;

/**
 * The left menu of the page shell for a user of an organization (null user when not signed in): the
 * folders and modules that the user can see, the bookmarks first, and the search. The current folder
 * is kept in the session, one for each organization.
 */
public class Menu {

	private final ModuleContext context;
	private final String user;
	private final Set<String> modules = new HashSet<>();
	private final List<String> bookmarks = new ArrayList<>();

	/** The menu of the user signed in the organization of the context. */
	public Menu(ModuleContext context) {
		this.context = context;
		this.user = context.getUser();
		User found = user == null ? null : User.find(user);
		if (found != null && found.mustChangePassword(Configuration.getInstance())) return; // Only ChangePassword until it is changed
		getAccessibleModules(user).forEach((module, inMenu) -> { if (inMenu) modules.add(module); });
		readBookmarks();
	}

	/** The bookmarks of the user that are in the menu; the others are kept but not shown. */
	private void readBookmarks() {
		bookmarks.clear();
		for (Module module: getBookmarks()) if (module != null && modules.contains(module.getName())) bookmarks.add(module.getName());
	}

	/** Whether the user (null when not signed in) has rights on the module, in the menu or not. */
	public static boolean canOpen(String user, String module) {
		return getAccessibleModules(user).containsKey(module);
	}

	/** The modules that the user can open, each one telling whether it is shown in the menu. */
	private static Map<String, Boolean> getAccessibleModules(String user) {
		Map<String, Boolean> result = new HashMap<>();
		for (Module module: XPersistence.getManager().createQuery("from Module m where m.unrestricted = true", Module.class).getResultList()) {
			result.put(module.getName(), !module.isHidden());
		}
		User found = user == null ? null : User.find(user);
		if (found != null) for (Role role: found.getRoles()) for (ModuleRights rights: role.getModulesRights()) {
			result.merge(rights.getModule().getName(), !rights.isNotInMenu() && !rights.getModule().isHidden(), Boolean::logicalOr);
		}
		return result;
	}

	private List<Module> getBookmarks() {
		User found = user == null ? null : User.find(user);
		return found == null ? Collections.emptyList() : found.getBookmarks();
	}

	public String getUser() {
		return user;
	}

	/** The menu of the page: the start button, the search box and the current folder; empty without modules. */
	public String render() {
		if (modules.isEmpty()) return "";
		return "<div id=\"modules_menu\"><a id=\"show_modules\" href=\"javascript:naviox.toggle()\"><i class=\"mdi mdi-menu\"></i></a>" +
			"<div id=\"modules_menu_content\"><input type=\"text\" id=\"search_modules_text\" autocomplete=\"off\" placeholder=\"" +
			ModuleRenderer.escape(Labels.get("search_modules")) + "\" onkeyup=\"naviox.search(this.value)\">" +
			"<div id=\"modules_list_box\">" + renderFolder() + "</div>" +
			"<a href=\"javascript:naviox.showAll()\"><span id=\"more_modules\">" + ModuleRenderer.escape(Labels.get("more_modules")) + "</span></a></div></div>";
	}

	/** The star that bookmarks the module of the page, or empty when it cannot be bookmarked. */
	public String renderBookmark(String module) {
		if (user == null || Module.find(module) == null) return "";
		boolean bookmarked = getBookmarks().stream().anyMatch(bookmark -> bookmark != null && bookmark.getName().equals(module));
		return "<a id=\"bookmark\" href=\"javascript:Modules." + (bookmarked ? "unbookmark" : "bookmark") + "CurrentModule()\"><i class=\"mdi mdi-star" +
			(bookmarked ? "" : "-outline") + "\"></i></a>";
	}

	/** The rows of the current folder: the bookmarks, the modules of the folder and its subfolders. */
	public String renderFolder() {
		Folder folder = getCurrentFolder();
		if (folder == null) return "";
		StringBuilder html = new StringBuilder("<div class=\"modules-list-header\">");
		if (folder.getParent() != null) html.append("<a href=\"javascript:naviox.goBack()\"><i class=\"mdi mdi-arrow-left\"></i></a> ").append(ModuleRenderer.escape(getLabel(folder)));
		html.append("</div>");
		Set<String> shown = new LinkedHashSet<>(bookmarks);
		Set<String> inOtherFolders = folder.getParent() == null ? getModulesInFolders() : Collections.emptySet();
		for (Module module: folder.getModules()) {
			if (module != null && modules.contains(module.getName()) && !inOtherFolders.contains(module.getName())) shown.add(module.getName());
		}
		for (String module: shown) appendModule(html, module);
		for (Folder subfolder: folder.getSubfolders()) if (hasModules(subfolder)) appendFolder(html, subfolder);
		return html.toString();
	}

	/** The modules of the menu whose name, label or description contain the text, ignoring case and accents, by name. */
	public String renderModules(String text) {
		String filter = normalize(text);
		StringBuilder html = new StringBuilder("<div class=\"modules-list-header\"><a href=\"javascript:naviox.search('')\"><i class=\"mdi mdi-arrow-left\"></i></a></div>");
		for (String module: new TreeSet<>(modules)) {
			if (Stream.of(module, Labels.getModule(module), Labels.getModuleDescription(module)).anyMatch(value -> normalize(value).contains(filter))) appendModule(html, module);
		}
		return html.toString();
	}

	private static String normalize(String text) {
		return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}

	private void appendModule(StringBuilder html, String module) {
		html.append("<div class=\"module-row\" id=\"").append(module).append("_module\"><a href=\"").append(context.getOrganizationPath()).append("m/").append(module).append("\">");
		if (bookmarks.contains(module)) html.append("<i class=\"mdi mdi-star bookmark-decoration\"></i>");
		html.append("<div class=\"module-name\">").append(ModuleRenderer.escape(Labels.getModule(module))).append("</div>");
		html.append("<div class=\"module-description\">").append(ModuleRenderer.escape(Labels.getModuleDescription(module))).append("</div></a></div>");
	}

	private void appendFolder(StringBuilder html, Folder folder) {
		String icon = Is.emptyString(folder.getIcon()) ? "folder" : folder.getIcon();
		html.append("<div class=\"folder-row\" onclick=\"naviox.goFolder('").append(folder.getId()).append("')\"><i class=\"mdi mdi-")
			.append(ModuleRenderer.escape(icon)).append("\"></i>").append(ModuleRenderer.escape(getLabel(folder))).append("</div>");
	}

	/** Whether the folder or its subfolders hold a module of the menu. */
	private boolean hasModules(Folder folder) {
		return folder.getModules().stream().anyMatch(module -> module != null && modules.contains(module.getName())) ||
			folder.getSubfolders().stream().anyMatch(this::hasModules);
	}

	/** Its description, or else its name. */
	private static String getLabel(Folder folder) {
		return Is.emptyString(folder.getDescription()) ? folder.getName() : folder.getDescription();
	}

	/** The modules that the folders other than ROOT list. */
	private static Set<String> getModulesInFolders() {
		return new HashSet<>(XPersistence.getManager().createQuery("select m.name from Folder f join f.modules m where f.parent is not null", String.class).getResultList());
	}

	private Folder getCurrentFolder() {
		String id = (String) getSession().getAttribute(getFolderAttribute());
		Folder folder = id == null ? null : XPersistence.getManager().find(Folder.class, id);
		if (folder != null) return folder;
		return XPersistence.getManager().createQuery("from Folder f where f.parent is null", Folder.class).getResultList().stream().findFirst().orElse(null);
	}

	public void goFolder(String id) {
		getSession().setAttribute(getFolderAttribute(), id);
	}

	public void goBack() {
		Folder folder = getCurrentFolder();
		if (folder != null && folder.getParent() != null) goFolder(folder.getParent().getId());
	}

	/** Adds the module to the bookmarks of the user, or removes it. */
	public void bookmark(String module, boolean bookmarked) {
		Module found = Module.find(module);
		List<Module> all = getBookmarks();
		if (found == null || all.contains(found) == bookmarked) return;
		if (bookmarked) all.add(found);
		else all.remove(found);
		readBookmarks();
	}

	private HttpSession getSession() {
		return context.getSession();
	}

	private String getFolderAttribute() {
		return "naviox.folder." + context.getOrganization();
	}

}
