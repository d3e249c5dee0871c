package com.fenrenor.naviox.web;

import java.io.*;
import java.util.*;

import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;
import com.fenrenor.naviox.model.Module;
import com.fenrenor.phone.web.*;

/**
 * The page shell: the header with the application, the organization and the sign in/out link, around
 * the module that the URL names (o/{Org}/m/{Module}, or p/{Module} for phones), or the SignIn module
 * when the module needs a signed-in user. Without a module it shows the welcome page; o/{Org}/phone
 * is the menu of the phones.
 */
public class ShellServlet extends HttpServlet {

	public static final String AFTER_SIGN_IN = "naviox.afterSignIn", AFTER_JOIN = "naviox.afterJoin", AFTER_SIGN_IN_ORGANIZATION = "naviox.afterSignInOrganization";
	/** The page a sign in goes to, which is not the user's choice of module. */
	public static final String SIGN_IN_LANDING = "naviox.signInLanding";
	public static final String PHONE = "naviox.phone"; // In the session: the last page was for a phone
	private static final String THEME = "naviox_theme_", PHONE_MENU = "phone";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		XavaResources.setLocale(request.getLocale());
		String [] path = request.getRequestURI().substring(request.getContextPath().length()).split("/");
		int next = 1;
		String organization = null, module = null;
		if (path.length > next + 1 && path[next].equals("o")) {
			organization = path[next + 1];
			next += 2;
		}
		if (path.length > next + 1 && (path[next].equals("m") || path[next].equals("p"))) module = path[next + 1];
		else if (path.length == next + 1 && path[next].equals("phone")) module = PHONE_MENU;
		else if (path.length > next) {
			response.sendError(404);
			return;
		}
		request.getSession().setAttribute(PHONE, module != null && !path[next].equals("m") || isPhoneBrowser(request));
		try {
			XPersistence.reset();
			if (organization != null) organization = Organization.findIdIgnoringCase(organization);
			XPersistence.setDefaultSchema(organization);
			String page = renderPage(request, response, organization, module);
			XPersistence.commit();
			if (page == null) return;
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().print(page);
		}
		catch (Exception ex) {
			XPersistence.rollback();
			ex.printStackTrace();
			response.setStatus(500);
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().print("<html><body><h1>HTTP Status 500 - Internal Server Error</h1><p>" + ModuleRenderer.escape(ex.getMessage()) + "</p></body></html>");
		}
	}

	private String renderPage(HttpServletRequest request, HttpServletResponse response, String organization, String module) throws Exception {
		String core;
		Map<String, String> values = new HashMap<>(Collections.singletonMap("signIn", ""));
		ModuleContext signIn = ModuleContext.get(request, organization, "SignIn");
		String root = signIn.getOrganizationPath();
		String user = signIn.getUser();
		signIn.setPhone(isPhone(request));
		if (PHONE_MENU.equals(module)) module = user == null ? "SignIn" : "FirstSteps"; // The menu of the phones, with the modules to start working
		if ("SignIn".equals(module)) { // Signing in from its own page goes to no module asked before, but to the organization that sent there
			request.getSession().removeAttribute(AFTER_SIGN_IN);
			request.getSession().setAttribute(AFTER_SIGN_IN_ORGANIZATION, request.getParameter("organization"));
		}
		User member = user == null ? null : User.find(user); // None in an organization that a shared user has not joined
		if (member == null && organization == null) user = null; // A user removed meanwhile is signed in no more
		boolean sharing = Configuration.getInstance().isSharedUsersBetweenOrganizations(), shared = user != null && sharing;
		if (shared && member != null && !member.isActive()) {
			response.sendError(403);
			return null;
		}
		if (module == null) {
			if (user != null) {
				String last = shared ? (organization == null ? "Index" : getSharedLastModule(user, organization)) : member.getLastModule();
				response.sendRedirect(root + (signIn.isPhone() ? PHONE_MENU : "m/" + (last != null && MetaModule.get(last) != null ? last : "FirstSteps"))); // A phone starts at the menu
				return null;
			}
			if (organization != null || sharing) { // An organization's root signs in at once; with shared users, in root and then there
				response.sendRedirect(sharing ? request.getContextPath() + "/m/SignIn?organization=" + Objects.toString(organization, "") : root + "m/SignIn");
				return null;
			}
			module = "SignIn";
			core = renderWelcome(signIn);
		}
		else {
			MetaModule metaModule = MetaModule.get(module);
			if (metaModule == null) {
				response.sendError(404);
				return null;
			}
			if (shared && member == null) { // A shared user joins the organization first, and then goes on to the module
				request.getSession().setAttribute(AFTER_JOIN, getRequestedURL(request));
				module = "UserJoin";
				core = ModuleRenderer.render(openModule(request, organization, module));
			}
			else if (member != null && member.mustChangePassword(Configuration.getInstance())) {
				module = "ChangePassword";
				ModuleContext changePassword = openModule(request, organization, module);
				changePassword.addWarning("must_change_password");
				core = ModuleRenderer.render(changePassword);
			}
			else if (!metaModule.isPublic() && !canOpen(user, module)) {
				request.getSession().setAttribute(AFTER_SIGN_IN, getRequestedURL(request));
				module = "SignIn";
				core = ModuleRenderer.render(signIn);
			}
			else {
				ModuleContext context = openModule(request, organization, module);
				if (shared && organization == null && Is.emptyString(member.getEmail())) context.addWarning("no_email", root + "m/MyPersonalData");
				core = ModuleRenderer.render(context);
				boolean landing = request.getRequestURI().equals(request.getSession().getAttribute(SIGN_IN_LANDING));
				request.getSession().removeAttribute(SIGN_IN_LANDING);
				if (landing) ; // The module where signing in led is not the one chosen last
				else if (shared && organization != null && !metaModule.isPublic()) setSharedLastModule(user, organization, module);
				else if (member != null && !shared && !metaModule.isPublic()) member.setLastModule(module); // A shared user starts in root with its Index
			}
			if (user == null && metaModule.isWithSignIn()) values.put("signIn", "<div id=\"ox_XavaPro_SignIn__core\" class=\"ox-module\">" + ModuleRenderer.render(signIn) + "</div>");
		}
		values.put("contextPath", request.getContextPath() + "/");
		Organization found = organization == null ? null : Organization.find(organization);
		values.put("organizationName", found == null ? "" : ModuleRenderer.escape(found.getName()));
		values.put("organizationPrefix", found == null ? "" : ModuleRenderer.escape(found.getName()) + " - ");
		boolean ownTheme = found != null && !Is.emptyString(found.getTheme());
		values.put("theme", ownTheme ? found.getTheme() : getChosenTheme(request, organization));
		values.put("themeChooser", ownTheme ? "" : renderThemeChooser(organization));
		values.put("signInOutURL", user == null ? root + "m/SignIn" : request.getContextPath() + "/naviox/signOut.jsp?organization=" + (organization == null ? "" : organization));
		values.put("signInOut", user != null ? XavaResources.getString("sign_out", user) : module.equals("SignIn") ? "" : Labels.get("sign_in"));
		values.put("moduleName", Labels.getModule(module));
		values.put("module", module);
		values.put("core", core);
		Menu menu = new Menu(signIn);
		values.put("menu", menu.render());
		values.put("bookmark", menu.renderBookmark(module));
		values.put("organization", ModuleRenderer.escape(organization));
		values.put("signedIn", String.valueOf(user != null));
		values.put("indexLink", shared ? "<a href=\"" + request.getContextPath() + "/m/Index\"><i class=\"mdi mdi-apps\"></i></a>" : "");
		values.put("lockSessionMilliseconds", String.valueOf(user == null ? 0 : Configuration.getInstance().getLockSessionMilliseconds()));
		return signIn.isPhone() ? PhonePage.render(values, menu) : Templates.render("page", values);
	}

	/** The path and the parameters of the page asked for, to go back to it. */
	private static String getRequestedURL(HttpServletRequest request) {
		return request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
	}

	/** A browser of a phone: Android with Mobile, or iPhone (not iPad, nor Android without Mobile). */
	private static boolean isPhoneBrowser(HttpServletRequest request) {
		String agent = Objects.toString(request.getHeader("User-Agent"), "");
		return agent.contains("iPhone") || agent.contains("Android") && agent.contains("Mobile");
	}

	/** The page is for a phone: that of a p/ or phone URL, or any one for a phone's browser. */
	private static boolean isPhone(HttpServletRequest request) {
		return Boolean.TRUE.equals(request.getSession().getAttribute(PHONE));
	}

	/** The application's root: its welcome, with buttons to sign in and, where guests can, to sign up. */
	private String renderWelcome(ModuleContext signIn) {
		Map<String, String> welcome = new HashMap<>();
		welcome.put("organization", "");
		welcome.put("signUp", ModuleRenderer.renderButton(signIn, "GoSignUp.signUp"));
		return Templates.render("welcome", welcome);
	}

	/** The theme the browser chose for an organization without its own, blue.css when none: a cookie for each organization. */
	private String getChosenTheme(HttpServletRequest request, String organization) {
		for (Cookie cookie: request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals(THEME + Objects.toString(organization, "")) && Organization.getThemeOptions().containsKey(cookie.getValue())) return cookie.getValue();
		}
		return "blue.css";
	}

	/** Choosing a theme keeps it in a cookie of the organization, and shows the page again with it. */
	private String renderThemeChooser(String organization) {
		StringBuilder html = new StringBuilder("<div id=\"theme_chooser\">");
		Organization.getThemeOptions().forEach((theme, label) -> {
			if (!theme.isEmpty()) html.append("<a href=\"javascript:document.cookie='").append(THEME).append(Objects.toString(organization, "")).append("=").append(theme)
				.append("; path=/'; location.reload()\">").append(ModuleRenderer.escape(label)).append("</a> ");
		});
		return html.append("</div>").toString();
	}

	/**
	 * The last module of a user shared among organizations in one of them, kept by the user of root
	 * ("Org=Module,Org2=Module"), so it outlasts leaving the organization.
	 */
	private String getSharedLastModule(String user, String organization) {
		for (String last: getSharedLastModules(user).split(",")) if (last.startsWith(organization + "=")) return last.substring(organization.length() + 1);
		return null;
	}

	private void setSharedLastModule(String user, String organization, String module) {
		StringJoiner modules = new StringJoiner(",");
		for (String last: getSharedLastModules(user).split(",")) if (!last.isEmpty() && !last.startsWith(organization + "=")) modules.add(last);
		modules.add(organization + "=" + module);
		XPersistence.getManager().createNativeQuery("UPDATE PUBLIC.OXUSERS SET lastModule = ? WHERE name = ?").setParameter(1, modules.toString()).setParameter(2, user).executeUpdate();
	}

	private String getSharedLastModules(String user) {
		List<?> modules = XPersistence.getManager().createNativeQuery("SELECT lastModule FROM PUBLIC.OXUSERS WHERE name = ?").setParameter(1, user).getResultList();
		return modules.isEmpty() || modules.get(0) == null ? "" : (String) modules.get(0);
	}

	/** A module of the menu needs the rights of the user, any other one a signed-in user. */
	public static boolean canOpen(String user, String module) {
		return Module.find(module) == null ? user != null : Menu.canOpen(user, module);
	}

	/** The module's context, after the URL's parameters init, detail and action. */
	private ModuleContext openModule(HttpServletRequest request, String organization, String module) throws Exception {
		if ("true".equals(request.getParameter("init"))) ModuleContext.remove(request, organization, module);
		ModuleContext context = ModuleContext.get(request, organization, module);
		context.setPhone(isPhone(request));
		context.setPageParameters(request.getParameterMap());
		if (request.getParameter("detail") != null) context.showDetail(request.getParameter("detail"));
		if (request.getParameter("action") != null) context.execute(request.getParameter("action"), null);
		return context;
	}

}
