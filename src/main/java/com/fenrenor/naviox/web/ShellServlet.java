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

/**
 * The page shell: the header with the application, the organization and the sign in/out link, around
 * the module that the URL names (o/{Org}/m/{Module}), or the SignIn module when the module needs a
 * signed-in user. Without a module it shows the welcome page.
 */
public class ShellServlet extends HttpServlet {

	public static final String AFTER_SIGN_IN = "naviox.afterSignIn";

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
		if (path.length > next + 1 && path[next].equals("m")) module = path[next + 1];
		else if (path.length > next) {
			response.sendError(404);
			return;
		}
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
		ModuleContext signIn = ModuleContext.get(request, organization, "SignIn");
		String root = signIn.getOrganizationPath();
		String user = signIn.getUser();
		if (module == null) {
			if (user != null) {
				response.sendRedirect(root + "m/FirstSteps");
				return null;
			}
			module = "SignIn";
			core = Templates.render("welcome", Collections.singletonMap("organization", organization == null ? "" : organization));
		}
		else {
			MetaModule metaModule = MetaModule.get(module);
			if (metaModule == null) {
				response.sendError(404);
				return null;
			}
			if (!metaModule.isPublic() && !canOpen(user, module)) {
				request.getSession().setAttribute(AFTER_SIGN_IN, request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
				module = "SignIn";
				core = ModuleRenderer.render(signIn);
			}
			else core = ModuleRenderer.render(openModule(request, organization, module));
		}
		Map<String, String> values = new HashMap<>();
		values.put("contextPath", request.getContextPath() + "/");
		values.put("theme", "blue");
		values.put("organizationName", organization == null ? "" : Organization.find(organization).getName());
		values.put("signInOutURL", user == null ? root + "m/SignIn" : request.getContextPath() + "/naviox/signOut.jsp?organization=" + (organization == null ? "" : organization));
		values.put("signInOut", Labels.get(user == null ? "sign_in" : "sign_out"));
		values.put("moduleName", Labels.getModule(module));
		values.put("module", module);
		values.put("core", core);
		Menu menu = new Menu(signIn);
		values.put("menu", menu.render());
		values.put("bookmark", menu.renderBookmark(module));
		values.put("organization", ModuleRenderer.escape(organization));
		values.put("signedIn", String.valueOf(user != null));
		return Templates.render("page", values);
	}

	/** A module of the menu needs the rights of the user, any other one a signed-in user. */
	private boolean canOpen(String user, String module) {
		return Module.find(module) == null ? user != null : Menu.canOpen(user, module);
	}

	/** The module's context, after the URL's parameters init, detail and action. */
	private ModuleContext openModule(HttpServletRequest request, String organization, String module) throws Exception {
		if ("true".equals(request.getParameter("init"))) ModuleContext.remove(request, organization, module);
		ModuleContext context = ModuleContext.get(request, organization, module);
		if (request.getParameter("detail") != null) context.showDetail(request.getParameter("detail"));
		if (request.getParameter("action") != null) context.execute(request.getParameter("action"), null);
		return context;
	}

}
