// Stands in for the FenreNor framework: serves the files that the report actions keep in the user's session, each by its id.
package org.fenrenor.web;

import java.io.*;
import java.util.*;

import javax.servlet.http.*;

public class ReportServlet extends HttpServlet {

	private static final String REPORTS = "xava.reports";
	private static final int KEPT = 10; // The last files of a session, older ones are forgotten

	private record Report(byte [] content, String contentType, String fileName) implements Serializable {
	}

	/** Keeps a file in the session, and gives the path that serves it. */
	public static String add(HttpSession session, byte [] content, String contentType, String fileName) {
		Map<String, Report> reports = getReports(session);
		String id = UUID.randomUUID().toString();
		synchronized (reports) {
			reports.put(id, new Report(content, contentType, fileName));
			if (reports.size() > KEPT) reports.remove(reports.keySet().iterator().next());
		}
		return session.getServletContext().getContextPath() + "/report?id=" + id;
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Report> getReports(HttpSession session) {
		Map<String, Report> reports = (Map<String, Report>) session.getAttribute(REPORTS);
		if (reports == null) {
			reports = new LinkedHashMap<>();
			session.setAttribute(REPORTS, reports);
		}
		return reports;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Report> reports = getReports(request.getSession());
		Report report;
		synchronized (reports) {
			report = reports.get(request.getParameter("id"));
		}
		if (report == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "The report is no longer available");
			return;
		}
		response.setContentType(report.contentType());
		response.setHeader("Content-Disposition", "inline; filename=\"" + report.fileName() + "\"");
		response.setContentLength(report.content().length);
		response.getOutputStream().write(report.content());
	}

}
