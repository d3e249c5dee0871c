package com.fenrenor.naviox.web;

import java.io.*;

import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/**
 * The calls of the left menu (naviox.js): action goFolder (with folder), goBack, search (with text),
 * all, bookmark or unbookmark (with module), for the organization. It answers the new content of
 * the menu, or 401 when the page was for a signed-in user (signedIn=true) and the session has none.
 */
public class MenuServlet extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		XavaResources.setLocale(request.getLocale());
		String organization = request.getParameter("organization");
		try {
			XPersistence.reset();
			organization = Is.emptyString(organization) ? null : Organization.findIdIgnoringCase(organization);
			XPersistence.setDefaultSchema(organization);
			Menu menu = new Menu(ModuleContext.get(request, organization, "SignIn"));
			if (menu.getUser() == null && "true".equals(request.getParameter("signedIn"))) {
				response.setStatus(401);
				return;
			}
			String answer = execute(menu, request);
			XPersistence.commit();
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().print(answer);
		}
		catch (Exception ex) {
			XPersistence.rollback();
			throw new IOException(ex);
		}
	}

	private String execute(Menu menu, HttpServletRequest request) {
		String action = String.valueOf(request.getParameter("action"));
		if (action.equals("goFolder")) menu.goFolder(request.getParameter("folder"));
		else if (action.equals("goBack")) menu.goBack();
		else if (action.endsWith("bookmark")) menu.bookmark(request.getParameter("module"), action.equals("bookmark"));
		else if (action.equals("all")) return menu.renderModules("");
		else if (action.equals("search") && !Is.emptyString(request.getParameter("text"))) return menu.renderModules(request.getParameter("text"));
		return menu.renderFolder();
	}

}
