// Stands in for the FenreNor framework: receives the files uploaded into a member of a module, and serves them back.
package org.fenrenor.web;

import java.io.*;
import java.net.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.util.*;

public class UploadServlet extends HttpServlet {

	/** The files go to the member of the view the module shows; the answer is what the input's data-files holds then. */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			ModuleContext context = open(request, request.getParameter("xava_organization"));
			String member = request.getParameter("member");
			for (Part part: request.getParts()) {
				if (part.getName().equals("file")) context.getView().upload(member, part.getSubmittedFileName(), part.getInputStream().readAllBytes());
			}
			XPersistence.commit();
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().print(context.getView().getFileIds(member));
		}
		catch (Exception ex) {
			XPersistence.rollback();
			throw new ServletException(ex);
		}
	}

	/** A file of the member of the entity shown, or the one of the argument fileId. */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			ModuleContext context = open(request, request.getParameter("xava_organization"));
			Object [] file = context.getView().getFile(request.getParameter("member"), request.getParameter("fileId"));
			XPersistence.commit();
			if (file == null) {
				response.sendError(404);
				return;
			}
			byte [] data = (byte []) file[1];
			String type = file[0] != null ? URLConnection.guessContentTypeFromName((String) file[0]) : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
			response.setContentType(type == null ? "application/octet-stream" : type);
			response.getOutputStream().write(data);
		}
		catch (Exception ex) {
			XPersistence.rollback();
			throw new ServletException(ex);
		}
	}

	private ModuleContext open(HttpServletRequest request, String organization) throws Exception {
		XPersistence.reset();
		XPersistence.setDefaultSchema(Is.emptyString(organization) ? null : organization);
		return ModuleContext.get(request, Is.emptyString(organization) ? null : organization, request.getParameter("module"));
	}

}
