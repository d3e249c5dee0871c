package com.fenrenor.test.actions;

import java.util.*;

import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.naviox.model.*;

/** Actions of the InvoiceNoSections module. */
public class InvoiceNoSectionsActions {

	/** Shows the data of the signed-in user, a message "name=value" for each. */
	public static void displayUserData(ModuleContext context) {
		User user = User.find(context.getUser());
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", user.getName());
		data.put("email", user.getEmail());
		data.put("givenName", user.getGivenName());
		data.put("familyName", user.getFamilyName());
		data.put("jobTitle", user.getJobTitle());
		data.put("middleName", user.getMiddleName());
		data.put("nickName", user.getNickName());
		if (user.getBirthDate() != null) {
			Calendar birthDate = Calendar.getInstance();
			birthDate.setTime(user.getBirthDate());
			data.put("birthDateYear", birthDate.get(Calendar.YEAR));
			data.put("birthDateMonth", birthDate.get(Calendar.MONTH) + 1);
			data.put("birthDateDay", birthDate.get(Calendar.DAY_OF_MONTH));
		}
		for (Map.Entry<String, Object> item: data.entrySet()) context.addMessage("user_data", item.getKey(), String.valueOf(item.getValue()));
	}

	/** The invoice in detail with the sections of the Invoice module, under the rights of this module. */
	public static void showInSections(ModuleContext context) throws Exception {
		Object invoice = context.getEntity();
		View sections = new View(MetaModule.get("Invoice"), "detail", Labels.getModule("Invoice"), null, "CRUD.save");
		sections.setCloseAction("Dialog.close");
		context.showDialog(sections);
		sections.setRestrictionsModule(context.getModule());
		if (invoice != null) sections.setEntity(invoice);
	}

}
