package com.fenrenor.naviox.actions;

import java.util.*;

import org.fenrenor.jpa.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** The MyPersonalData module: the signed-in user edits their own data. */
public class MyPersonalDataActions {

	public static void init(ModuleContext context) {
		context.setEntity(User.find(context.getUser()));
	}

	public static void save(ModuleContext context) throws Exception {
		User user = (User) context.getEntity();
		if (isEmailOfAnotherUser(context.getValue("email"), user.getName())) {
			context.addError("email_already_in_use");
			return;
		}
		context.copyValuesTo(user);
		context.setEntity(user);
		context.addMessage("personal_data_updated");
	}

	/** An email identifies a user in every organization, so it is looked for in the root schema and in each organization's. */
	@SuppressWarnings("unchecked")
	private static boolean isEmailOfAnotherUser(String email, String name) {
		List<String> schemas = new ArrayList<>(Collections.singletonList("PUBLIC"));
		schemas.addAll(XPersistence.getManager().createNativeQuery("select id from PUBLIC.OXORGANIZATIONS").getResultList());
		for (String schema: schemas) {
			Number count = (Number) XPersistence.getManager().createNativeQuery("select count(*) from " + schema + ".OXUSERS where lower(email) = lower(?) and name <> ?")
				.setParameter(1, email).setParameter(2, name).getSingleResult();
			if (count.intValue() > 0) return true;
		}
		return false;
	}

}
