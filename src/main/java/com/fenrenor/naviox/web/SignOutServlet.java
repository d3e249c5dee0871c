package com.fenrenor.naviox.web;

import java.io.*;

import javax.servlet.http.*;

import org.fenrenor.util.*;

/** Ends the session and goes back to the welcome page of the organization. */
public class SignOutServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
		String organization = request.getParameter("organization");
		response.sendRedirect(request.getContextPath() + "/" + (Is.emptyString(organization) ? "" : "o/" + organization));
	}

}
