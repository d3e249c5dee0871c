// Stands in for the FenreNor framework: runs the action that fenrenor.executeAction posts, and answers the module's new HTML or a URL to go to.
package org.fenrenor.web;

import java.io.*;
import java.util.function.*;

import javax.servlet.http.*;

import org.fenrenor.jpa.*;
import org.fenrenor.util.*;

public class ActionServlet extends HttpServlet {

	private static BiPredicate<String, String> access = (user, module) -> user != null;

	/** Who may run the actions of a module that is not public, the same as who may open it: a user (null for a guest) and a module; by default, a signed-in user. */
	public static void setAccess(BiPredicate<String, String> rule) {
		access = rule;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		XavaResources.setLocale(request.getLocale());
		String organization = request.getParameter("xava_organization");
		if (Is.emptyString(organization)) organization = null;
		String answer;
		try {
			XPersistence.reset();
			XPersistence.setDefaultSchema(organization);
			ModuleContext context = ModuleContext.get(request, organization, request.getParameter("module"));
			if (!context.getMetaModule().isPublic() && !access.test(context.getUser(), context.getModule())) {
				context.setURL(context.getOrganizationPath() + "m/" + context.getModule());
			}
			else {
				context.readValues(request);
				try {
					context.execute(request.getParameter("xava_action"), request.getParameter("xava_argv"));
					if (context.hasErrors()) XPersistence.rollback();
					else XPersistence.commit();
				}
				catch (Exception ex) {
					XPersistence.rollback();
					context.addError(ex);
				}
			}
			String url = context.takeURL();
			String window = context.takeWindowURL();
			answer = url != null ? "url:" + url : (window != null ? "window:" + window + "\n" : "") + ModuleRenderer.render(context);
			XPersistence.commit();
		}
		catch (Exception ex) {
			XPersistence.rollback();
			ex.printStackTrace();
			throw new IOException(ex);
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().print(answer);
	}

}
