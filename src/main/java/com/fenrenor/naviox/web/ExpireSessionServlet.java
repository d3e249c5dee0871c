package com.fenrenor.naviox.web;

import java.io.*;

import javax.servlet.http.*;

/** test/expireSession.jsp: ends the session at once, as if it had expired. */
public class ExpireSessionServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().print("<html><body>Session expired</body></html>");
	}

}
