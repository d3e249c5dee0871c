package com.fenrenor.naviox.web;

import java.io.*;

import javax.servlet.http.*;

import org.fenrenor.util.*;

/** Ends the session and goes back to the welcome page of the organization, or on a phone to the sign in. */
public class SignOutServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession(false);
		boolean phone = session != null && Boolean.TRUE.equals(session.getAttribute(ShellServlet.PHONE));
		if (session != null) session.invalidate();
		String organization = request.getParameter("organization");
		response.sendRedirect(request.getContextPath() + "/" + (phone ? "m/SignIn" : Is.emptyString(organization) ? "" : "o/" + organization)); // A phone signs in again at once, choosing the organization
	}

}
