package com.fenrenor.test.actions;

import java.math.*;
import java.util.*;

import org.fenrenor.actions.*;
import org.fenrenor.jpa.*;
import org.fenrenor.model.*;
import org.fenrenor.web.*;

import com.fenrenor.test.model.*;

/** The Invoicing controller of the commercial documents: deleting, and the details chosen. */
public class InvoicingActions {

	/** Deletes the entity in detail, and shows the first one of the list. */
	public static void delete(ModuleContext context) throws Exception {
		CRUDActions.delete(context);
		List<?> first = context.getView().createListQuery().setMaxResults(1).getResultList();
		if (!first.isEmpty()) context.consult(first.get(0));
	}

	/** Deletes the rows checked in the list. */
	public static void deleteSelected(ModuleContext context) throws Exception {
		for (int row: context.getSelectedRows("")) {
			Object entity = XPersistence.getManager().find(context.getView().getModelClass(), context.getView().getListKeys().get(row));
			context.track("Removed", entity, null);
			XPersistence.getManager().remove(entity);
		}
		XPersistence.getManager().flush();
		context.addMessage("entities_deleted", context.getSelectedRows("").size());
	}

	/** Tells the amount of the details checked. */
	public static void onSelectDetail(ModuleContext context) {
		BigDecimal amount = BigDecimal.ZERO;
		List<Object> details = context.getView().getElements("details");
		for (int row: context.getSelectedRows("details")) amount = amount.add(((Detail) details.get(row)).getAmount());
		context.addInfo("selected_details_amount", Beans.format(amount));
	}

}
